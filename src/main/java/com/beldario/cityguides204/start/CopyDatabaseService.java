package com.beldario.cityguides204.start;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.beldario.cityguides204.MainActivity;
import com.beldario.cityguides204.R;
import com.beldario.cityguides204.database.MainMenuDb;
import com.beldario.cityguides204.database.MarkersDb;
import com.beldario.cityguides204.database.MarkersDbHelper;
import com.beldario.cityguides204.helper.MyPreferencesManager;
import com.beldario.cityguides204.helper.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

/**
 * Start load
 */
public class CopyDatabaseService extends IntentService {

    /**
     * tracker for analytic
     */
    Tracker tracker;
    /**
     * string for log
     */
    final String LOG_TAG = "CopyDatabaseService";
    /**
     * По умолчанию нет обновлений
     */
    String newHash = "";
    /**
     * Если не определили БД
     */
    String dbFileNameIfDbNotExist = "";
    /**
     * Текущая БД (для обновлений)
     */
    String dbFileName = "";

    /**
     * CopyDatabaseService
     */
    public CopyDatabaseService() {
        super("CopyDatabaseService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Log.d(LOG_TAG, "onStartCommand");

        //Получаем новый hash
        if (intent != null) {
            newHash = intent.getStringExtra("newHash");
        }

        //Поехали аналитику
        tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.analytics);

        //Preferences
        MyPreferencesManager myPreferencesManager = new MyPreferencesManager(this);

        //Send log for analitic
        String category = "start", action = "db updater", label = "service is started";
        sendEvent(category, action, label);

        //If simply
        Settings settings = new Settings();

        //Это если не определили БД (в любом случае)
        dbFileNameIfDbNotExist = settings.getDbFileNameIfDbNotExisting(this);

        //Если обновляем её
        dbFileName = settings.getDbFileNameIfDbNotExisting(this);

        //Определяем, куда мы должны будем скопировать
        //Туда, где в кеше лежит штатно БД /data/data/.../databases
        String dbPathFile = this.getDatabasePath("user_db.sqlite").getParent() + "/" + dbFileNameIfDbNotExist;

        //Путь к скачанной БД во внешнем хранилище
        String dbPathFromFile = Environment.getExternalStorageDirectory().getPath() + "/mobotex/main.sqlite";

        //Где лежит скачанный файл
        File fromFile = new File(dbPathFromFile);

        //Наш файл
        File toFile = new File(dbPathFile);

        MarkersDbHelper dbh = new MarkersDbHelper(this);
        dbh.closeDatabase();

        //Новый hash сохраняем, только если скачанная БД скопирована
        boolean copied = false;

        //Если скачанный файл можно прочитать, копируем его к себе
        if (fromFile.exists() && fromFile.canRead()) {

            //Если всё таки скопировали нам повезло без андроид исключений
            if (copyDbFromMobotex(fromFile, toFile)) {
                copied = true;
                category = "start";
                action = "db updater";
                label = "service copy complete";
                sendEvent(category, action, label);
                Log.d(LOG_TAG, "\u041a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u0435 \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u043e");
            } else {
                //Если ошибка, то что безвыходная ситуация
                Log.d(LOG_TAG, "\u041e\u0448\u0438\u0431\u043a\u0430 \u043a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u044f");
                category = "start";
                action = "db updater";
                label = "service copy file error";
                sendEvent(category, action, label);
            }
        } else {
            Log.d(LOG_TAG, "\u041a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u0435 \u0441\u043a\u0430\u0447\u0435\u043d\u043d\u043e\u0439 \u0411\u0414 \u043d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e");
            category = "start";
            action = "db updater";
            label = "service copy impossible = " + Environment.getExternalStorageDirectory().getPath();
            sendEvent(category, action, label);

            if (!fromFile.exists()) {

                category = "start";
                action = "db updater";
                label = "service copy impossible - from isn't exist!";
                sendEvent(category, action, label);

            } else if (!fromFile.canRead()) {
                category = "start";
                action = "db updater";
                label = "service copy impossible - from can't read!";
                sendEvent(category, action, label);
            } else if (!toFile.canWrite()) {
                category = "start";
                action = "db updater";
                label = "service copy impossible - dbPathFile can't write!";
                sendEvent(category, action, label);
            }
            MainMenuDb db = new MainMenuDb(this, dbFileName);
            //Если в БД находит таблицу с настройками меню, то ок, игнорируем ошибки
            if (!db.ensureTableExists()) {
                //Скопируем дефолтную таблицу из Assets
                copyDatabaseFromAsset();
                if (!db.ensureTableExists()) {
                    category = "start";
                    action = "db updater";
                    label = "service copy impossible, table isn't exist";
                    sendEvent(category, action, label);

                    startMapTypeActivity();

                } else {
                    category = "start";
                    action = "db updater";
                    label = "service copy impossible, copied";
                    sendEvent(category, action, label);
                    db.closeDatabase();
                    //Стартовать можно Список типов карт - Главное меню или само приложение
                    startMapTypeActivity();
                    return;


                }
            } else {
                //Не пробуем ничего не делая запустить приложение
                category = "start";
                action = "db updater";
                label = "service copy impossible, table exist";
                sendEvent(category, action, label);
                //Стартовать можно Список типов карт - Главное меню или само приложение
                startMapTypeActivity();
            }
            db.closeDatabase();
        }

        //Попробуем удалить все файлы с sqlite из папки загрузки
        File PathFolder = new File(Environment.getExternalStorageDirectory().getPath() + "/mobotex");
        File[] DbFileList = PathFolder.listFiles();
        if (DbFileList != null && DbFileList.length > 0) {

            //Пройти циклом
            for (File aDbFileList : DbFileList) {
                if (aDbFileList.getName().endsWith(".sqlite")) {
                    //Удаляем
                    aDbFileList.delete();
                }
            }
        }
        Log.d(LOG_TAG, "\u0412\u044b\u043f\u043e\u043b\u043d\u0438\u043b\u0438 \u0443\u0434\u0430\u043b\u0435\u043d\u0438\u0435 \u0441\u0442\u0430\u0440\u044b\u0445 \u0444\u0430\u0439\u043b\u043e\u0432");


        //Если есть обновление и оно скопировано
        if (copied && newHash != null && !newHash.equals("")) {
            //обновляем hash
            myPreferencesManager.saveStringPreferences("sqlite_hash_" + settings.getAppId(this), newHash);
            //обновляем статус БД
            myPreferencesManager.saveIntPreferences("is_db_need_update", 0);
        }

        //Перепишем новые Избранные точки в нашу БД
        this.checkFavorites();

        //Сохраним информацию, что автоматически отображаем вариант № 2, т.к. это список типов карт
        myPreferencesManager.saveIntPreferences("map_setting_type_user", 2);

        //В любом случае запускаем MainActivity
        Log.d(LOG_TAG, "\u0417\u0430\u043f\u0443\u0441\u0442\u0438\u043b\u0438 MainActivity");

        //Стартовать можно Список типов карт - Главное меню или само приложение
        startMapTypeActivity();
    }

    /**
     * 1. Читает избранное из базы данных
     * 2. Читает БД меппинта
     * 3. Помечает в БД меппинга таже точку, что и в БД Избранное
     */
    private void checkFavorites() {
        //Избранное
        MarkersDbHelper markersDbHelper = new MarkersDbHelper(this);
        SparseArray<HashMap<String, String>> allFavorite = markersDbHelper.select(new String[]{"server_id"}, "favorite=?", new String[]{"1"});
        markersDbHelper.closeDatabase();


        //Отмеченные на Избранное
        MarkersDb markersDb = new MarkersDb(this, dbFileName);
        for (int i = 0; i < allFavorite.size(); i++) {
            //Избранное только по ID
            String idMarker = allFavorite.get(i).get("server_id");

            //Ищем такую же в обновлённой БД
            SparseArray<HashMap<String, String>> updateMarker = markersDb.select(new String[]{"id"}, "server_id=?", new String[]{idMarker});

            if (updateMarker.size() > 0) {
                //Select -> ID находим
                Log.d(LOG_TAG, "\u041e\u0431\u043d\u043e\u0432\u0438\u043b\u0438 \u0442\u043e\u0447\u043a\u0443 " + idMarker);

                ContentValues cv = new ContentValues();
                cv.put("favorite", "1");
                markersDb.update(cv, "server_id=?", new String[]{idMarker});
            }
        }
        markersDb.closeDatabase();
    }

    /**
     * Непосредственное копирование базы данных из внешней папки к нам
     */
    private boolean copyDbFromMobotex(File fromFile, File toFile) {
        boolean success = false;
        InputStream myInput = null;
        OutputStream myOutput = null;
        try {
            //Из внешней папки
            myInput = new FileInputStream(fromFile);

            //В нашу папку БД
            myOutput = new FileOutputStream(toFile);

            byte[] buffer = new byte[1024];
            int length;
            //Прочитали из OLD DB
            while ((length = myInput.read(buffer)) > 0) {
                //Записали в свою
                myOutput.write(buffer, 0, length);
            }


            //Close the streams
            myOutput.flush();
            myOutput.close();
            myInput.close();
            success = true;

        } catch (IOException e) {
            IOUtils.closeQuietly(myOutput);
            IOUtils.closeQuietly(myInput);
            success = false;
        }
        return success;
    }

    /**
     * Если всё ок, то запускаем показ меню
     */
    private void startMapTypeActivity() {
        //Запускаем Список типов карт
        Intent i = new Intent(CopyDatabaseService.this, MainActivity.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            //Чтобы Запускаемого оф только одно было
            startActivity(i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        } else {
            startActivity(i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Копируем файл с БД из assets в /data/data/com..../databases
     */
    public void copyDatabaseFromAsset() {
        //Откуда копируем
        InputStream myInput = null;
        OutputStream myOutput = null;
        try {
            //Путь к нашей папке, где хранится наш файл БД (куда будем его тулить)
            String dbPath = this.getDatabasePath("user_db.sqlite").getParent();

            //GET language
            String languageToLoad = Locale.getDefault().getLanguage();
            languageToLoad = languageToLoad + "/";
            String pathDir = "en/";
            if (!(languageToLoad.equals("ru/")) && !(languageToLoad.equals("de/")) && !(languageToLoad.equals("fr/")) && !(languageToLoad.equals("es/")) && !(languageToLoad.equals("pt/")) && !(languageToLoad.equals("it/")) && !(languageToLoad.equals("ja/")) && !(languageToLoad.equals("zh/")) && !(languageToLoad.equals("ko/"))) {
            } else {
                pathDir = Locale.getDefault().getLanguage() + "/";
            }
            //Открываем файл БД main.sqlite из assets
            myInput = this.getAssets().open(pathDir + "main.sqlite");

            String outFileName = dbPath + "/" + dbFileNameIfDbNotExist;

            //send start statistic
            String category = "start";
            String action = "db updater";
            String label = "copy database to " + outFileName;
            sendEvent(category, action, label);

            Log.d(LOG_TAG, "outputFileName= " + outFileName);
            myOutput = new FileOutputStream(outFileName);

            //Тулим сам файл
            byte[] buffer = new byte[1024];
            int length;
            //Прочитали из assets
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            //Close the streams
            myOutput.flush();
            myOutput.close();
            myInput.close();

        } catch (IOException e) {
            IOUtils.closeQuietly(myOutput);
            IOUtils.closeQuietly(myInput);
            sendEvent("start", "db updater", "copy database IOException");
        }


    }

    /**
     * Send event for Google Analytic
     */
    public void sendEvent(String category, String action, String label) {
        //Если задали action по умолчанию
        if (label.isEmpty()) {
            label = "load";
        }

        // Build and send an Event.
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }
}
