package com.beldario.cityguides204.images;

import android.content.Context;

import com.b.b.aa;
import com.b.b.y;
import com.b.b.z;

public class PicassoCache 
{
	private static z picassoInstance = null;
	
	private PicassoCache(Context context) 
	{
		/* Changing original cache size to maximum */
		y cache = new y(context, Integer.MAX_VALUE);
		aa b = new aa(context);
		b.a(cache);
		picassoInstance = b.a();
	}
	
	public static z getPicassoInstance(Context context) 
	{
		if (picassoInstance == null) 
		{
			new PicassoCache(context);
			return picassoInstance;
		}else 
		{
			return picassoInstance;
		}
	}
}
