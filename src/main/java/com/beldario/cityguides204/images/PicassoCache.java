/*
 * Lazily builds one Picasso instance whose OkHttp downloader gets an Integer.MAX_VALUE cache size,
 * then returns that instance on every later call.
 */
package com.beldario.cityguides204.images;

import android.content.Context;

import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

public class PicassoCache 
{
	private static Picasso picassoInstance = null;
	
	private PicassoCache(Context context) 
	{
		/* Changing original cache size to maximum */
		OkHttpDownloader cache = new OkHttpDownloader(context, Integer.MAX_VALUE);
		Picasso.Builder b = new Picasso.Builder(context);
		b.downloader(cache);
		picassoInstance = b.build();
	}
	
	public static Picasso getPicassoInstance(Context context) 
	{
		if (picassoInstance == null) 
		{
			// The constructor stores the instance in the static field; context is used only on
			// this first call.
			new PicassoCache(context);
			return picassoInstance;
		}else 
		{
			return picassoInstance;
		}
	}
}
