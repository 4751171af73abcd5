/*
 * Runs one encrypted request/response exchange with a remote server and turns the reply into app
 * data. Callers build the request parameters first with resetParams, appendParam and
 * appendKeyValue. requestFromServer then checks the network, picks a mirror URL, creates a random
 * iv and key, encrypts the parameters, posts them as a multipart body, and stores the decrypted,
 * gunzipped reply in responseBuffer. One parser then reads that buffer line by line: loadDatabase,
 * parseServers, parseFileList, collectHtmlLines, notifyMessages or notifyLines. Each parser first
 * sends service lines through handleServiceLine. The shared fields result, responseBuffer,
 * cancelled, iv, key and command link the request step to the parsing step.
 */
package com.solvalix.StrelkaGPS;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DbSyncClient {
    /**
     * Used as the modulus when picking a mirror in requestFromServer. requestFromServer has
     * exactly four mirror branches (0 to 3), so any server index this value yields that has no
     * branch would add no host to the URL.
     */
    public static int mirrorCount = 4;
    /**
     * Holds the outcome text of the last operation. It is empty on success and holds a localized
     * error message otherwise. requestFromServer sets it and loadDatabase may overwrite it.
     */
    String result;      //результат запроса
    /**
     * A 16-character random string made only of digits and letters. It is generated once, while it
     * is shorter than 16 characters, so later requests on the same instance reuse it.
     */
    String iv;         //синхропосылка для шифрования
    /**
     * Built the same way as iv and also reused across requests. Its MD5 hex digest, not the string
     * itself, is the cipher key material.
     */
    String key;        //ключ шифрования
    String noConnectionError;//ошибка соединения с сетью
    /**
     * Filled in by requestFromServer before any encryption. encrypt and decrypt append it after
     * the algorithm name to form the Cipher transformation string.
     */
    String cipherTransform;
    /**
     * Parameters joined with "&&", for example "f=getdb&&m=0&&". The whole string is encrypted as
     * a single payload.
     */
    String requestParams;
    /**
     * A snapshot of the parameters the caller built before the first request. Each retry restores
     * requestParams from it, so values appended during one attempt do not pile up in the next.
     */
    String callerParams;
    String command;    //команда запроса
    ProgressListener listener;
    Context context;
    int dbMode;
    String password;
    String dbFileForLoad;
    /**
     * The decrypted, decompressed server reply. It is null until a request succeeds, and
     * loadDatabase sets it back to null after reading it.
     */
    ByteArrayOutputStream responseBuffer;
    /**
     * Checked by requestFromServer during the download and by every parser before and during its
     * loop. While it is true, no reply is parsed.
     */
    boolean cancelled;
    /**
     * Nine characters long: "#", seven marker characters, then "=". handleServiceLine depends on
     * that length when it cuts the payload.
     */
    String cacheMarker;
    byte[] algorithmName;
    byte[] prefKey;
    /**
     * Added to startTime to choose the mirror. Only a request that reaches the end of
     * requestFromServer increments it, so early returns do not advance to the next mirror.
     */
    public int attemptCount;
    private long startTime; // Start time in ms

    /**
     * Sets every string field to empty so that later length checks and concatenation never see
     * null. It then derives the cipher algorithm name, the cache marker and the preference key
     * from byte arithmetic. The statements must stay in order: prefKey reads marker[4] after it
     * has been lowered and marker[1] while it is unchanged.
     */
    DbSyncClient(ProgressListener listener,Context context)
    {
        result="";
        iv = "";
        key="";
        noConnectionError="";
        cipherTransform="";
        requestParams="";
        command="";
        dbMode=0;
        password="";
        dbFileForLoad="";
        attemptCount=0;
        startTime=0;
        this.listener = listener;
        this.context=context;
        responseBuffer=null;
        cancelled=false;

        algorithmName=new byte[3];
        algorithmName[0]=65; algorithmName[1]=(byte)(algorithmName[0]+4); algorithmName[2]=(byte)(algorithmName[0]+18);
        byte[] marker=new byte[] {82,69,70,68,119,68,69};
        marker[2]++; marker[3]--; marker[4]-=40;
        cacheMarker="#"+(new String(marker))+"=";
        prefKey=new byte[2];
        prefKey[0]=(byte)(marker[4]+35);
        // The construction time in milliseconds seeds the mirror choice. Different instances
        // therefore usually start on different mirrors.
        startTime= System.currentTimeMillis();
        prefKey[1]=(byte)(marker[1]+30);
        resetParams();
    }

    /**
     * Hashes the string with the platform default charset and formats the digest as a BigInteger.
     * The BigInteger is built with a positive sign so the result is never negative. "%032x" keeps
     * leading zeros, so the result is always exactly 32 lowercase hex characters.
     */
    public static String md5(String s) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] hashBytes = digest.digest(s.getBytes());
        return String.format("%032x", new BigInteger(1, hashBytes));
    }

    /**
     * Compares canonical paths, which resolve "..", "." and symbolic links. The separator is
     * appended to the base so that a sibling such as ".../strelka2" does not match ".../strelka".
     * A name like "../x" resolves outside the base and yields false, and so does any IOException.
     */
    private static boolean isInsideDir(File base, File file) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns true when the line needs no further handling by the caller. Lines shorter than five
     * characters are treated this way too, which also skips blank lines. One line can match
     * several markers, and each matching marker is acted on.
     */
    private boolean handleServiceLine( String ret){
        boolean flag=false;
        if (ret.length()<5)return true;

        if (ret.indexOf("#MSG=")>-1){
            flag=true;
            // Drops the first five characters, assuming the marker is at the start, then removes
            // any other copy of it. "##" inside the text becomes a line break.
            String msg=ret.substring(5).trim();
            msg=msg.replace("##","\n").replace("#MSG=","");
            if (listener!=null)listener.reportInfo(msg);
        }
        if (ret.indexOf("#ERRMSG=")>-1){
            flag=true;
            String msg=ret.substring(8).trim();
            msg=msg.replace("##","\n").replace("#ERRMSG=","");
            if (listener!=null)listener.reportError(msg);
        }
        if (cacheMarker!=null && ret.indexOf(cacheMarker)>-1){
            flag=true;
            int idx=ret.indexOf(cacheMarker);
            if (idx>-1 && ret.length()>8){
                SharedPreferences sharedPref=PreferenceManager.getDefaultSharedPreferences(context);
                // idx+9 skips the nine-character cacheMarker. Payloads longer than 200 characters
                // are stored under prefKey, and shorter ones clear the stored value.
                String strLoad=ret.substring(idx+9);
                if (strLoad.length()>200)
                    sharedPref.edit().putString(new String(prefKey), strLoad).commit();
                else
                    sharedPref.edit().remove(new String(prefKey)).commit();
            }
        }
        return flag;
    }

    void resetParams(){
        requestParams ="";
    }
    /**
     * Adds a bare name without "=" or a value, followed by the same "&&" separator.
     */
    void appendParam(String name){
        requestParams =requestParams +name+"&&";
    }
    /**
     * The value is added as it is, without escaping. A value that contains "&&" or "=" therefore
     * changes how the parameter string splits.
     */
    void appendKeyValue(String key,String value){
        requestParams =requestParams+key+"="+value+"&&";
    }
    /**
     * Decryption
     */
    byte[] decrypt(byte[] b){
        // Uses the same key, iv and transformation as encrypt. It can only undo data encrypted
        // under the same iv and key fields. Any failure, including a bad key or padding, is
        // swallowed and returns null, which requestFromServer reports as a load error.
        byte[] result=null;
        try {
            String algorthm=new String(algorithmName);
            // The key bytes are the 32 ASCII hex characters of md5(key), which gives a 32-byte
            // key.
            SecretKeySpec skeySpec = new SecretKeySpec(md5(this.key).getBytes(),algorthm);
            IvParameterSpec ivParam = new IvParameterSpec(this.iv.getBytes());
            // Builds the "algorithm/…" transformation string for Cipher.getInstance by joining the
            // parts with File.separatorChar, which is '/' on Android.
            Cipher cipher = Cipher.getInstance(algorthm+ File.separatorChar+this.cipherTransform);
            cipher.init(Cipher.DECRYPT_MODE, skeySpec,ivParam );
            result=cipher.doFinal(b);
	    }catch (Exception ex){
		}
        return result;
   }

    /** загрузить БД из внутренней переменной */
    synchronized String loadDatabase(){
        if (responseBuffer!=null && !cancelled){
            int addCount = 0;
            int totalCount = 0;
            int fileAddCount = 0;
            boolean clearTable=true;
            DBHelper db=null;

            try {
                db=DBHelper.getInstance(context);
                // Opens the shared database for writing only if it is not already open. If opening
                // fails, the database is closed and an error string is returned before any
                // transaction starts.
                if (db != null && !db.isDatabaseOpen())db.openWriteDatabase();
            } catch (Exception e) {
                AppLogger.logError(e, 1007, 1002);
                if (db != null && db.isDatabaseOpen()) db.close();
                return context.getString(R.string.db_LoadDataError);
            }
            if (db == null) return context.getString(R.string.db_LoadDataError);

            int currentTable = 0;
            boolean bAlteredRadars = false;
            // Progress is reported every 500 added records. A "#MODE=1" line lowers this to every
            // 50.
            int progrMsgStep=500;
           try {
               String str = responseBuffer.toString("UTF-8");
               String[] arr = str.split("\n");
               responseBuffer.close();
               // Releases the buffer once it has been split. A second call, or any parser run
               // after this, sees null and does nothing.
               responseBuffer = null;

               db.beginTransaction();
               for (String arr1 : arr) {
                   String lin = arr1;

                   if (lin == null) continue;
                   if (cancelled) break;
                   // Service lines are handled before the other markers, so a line can never be
                   // both a message and a data record.
                   if (handleServiceLine(lin)) continue;// Системная строка уже обработана

                   if (lin.indexOf("#COUNT=") > -1) {
                       try {
                           int a = Integer.parseInt(lin.substring(7));
                           if (listener != null) {
                               // The expected total includes records already added from "#FILE;"
                               // lines. For example, "#COUNT=1000" after 200 file records reports
                               // 1200.
                               listener.setItemCount(a + fileAddCount);
                           }
                       } catch (Exception e) {
                           AppLogger.logError(e, 1007, 1003);
                       }
                       continue;
                   }
                   if (lin.indexOf("#MODE=") > -1) {
                       AppLogger.logDebug(lin);
                       try {
                           int a = Integer.parseInt(lin.substring(6));
                           // Mode 1 switches to table 1 and backs up the radar rows except type
                           // 15. It also sets bAlteredRadars so that restoreRadarsFromTemp runs
                           // once the import ends.
                           if (a == 1) {
                               if (listener != null) {
                                   listener.reportProgress(addCount, 2, currentTable);
                               }
                               currentTable =1;
                               db.backupRadarsExcludingType15();
                               bAlteredRadars = true;
                               progrMsgStep=50;
                           }
                           else if (a == 2) {

                               if (listener != null) {
                                   listener.reportProgress(addCount, 2, currentTable);
                               }
                               try {
                                   // Ends the first table's transaction: commit if anything was
                                   // added, otherwise roll back. A fresh transaction then starts
                                   // on a cleared table 2. totalCount is not reset here, so the
                                   // final commit check also counts records from the earlier
                                   // tables.
                                   if (totalCount > 0) {
                                       db.commitTransaction();
                                   } else {
                                       db.rollbackTransaction();
                                       if (command.equals("getdb") ) {
                                           result = context.getString(R.string.db_LoadDataError);
                                       }
                                   }
                                   db.beginTransaction();
                                   db.clearTable(2);
                                   if (listener != null) {
                                       listener.reportProgress(0, 2, 2);
                                   }
                               } finally {
                                   // счетчик прогресса и таблица переключаются и при ошибке
                                   addCount = 0;
                                   // Setting the counter and the table in finally means that later
                                   // records go to table 2 even when the commit or the clear
                                   // throws.
                                   currentTable = 2;
                               }
                           }
                       } catch (Exception e) {
                           AppLogger.logError(e, 1007, 1004);
                       }
                       continue;
                   }

                   if (lin.indexOf("#UUIDS=") > -1) {
                       String a = lin.substring(7);
                       // "#UUIDS=" carries the identifiers of user points that the server has
                       // received. Those points are deleted locally.
                       if (a.length() > 0) db.removeSentUserPoints(a);
                       continue;
                   }
                   // The target table is cleared once, just before the first line that is not a
                   // service, count, mode or UUID line. This line can be a data line or a "#FILE;"
                   // line. A table is never cleared by a reply that contains no data.
                   if (clearTable) {
                       db.clearTable(currentTable);
                       clearTable=false;
                   }
                   if (lin.indexOf("#FILE;") > -1) {
                       int fileFormat;
                       String fileName;
                       String[] typeFilter = null;

                       // Format: "#FILE;name;format[;type,type…]". It needs at least three fields.
                       // If the format is not a number, the file is skipped. A missing fourth
                       // field throws inside the try and leaves typeFilter null.
                       String[] tempParams = lin.split(";");
                       if (tempParams != null && tempParams.length > 2) {
                           fileName = tempParams[1];
                           boolean loadFile = fileName != null;
                           try {
                               fileFormat=tempParams[2]!=null?Integer.parseInt(tempParams[2]):1;
                           } catch (Exception ex){
                               fileFormat = 1;
                               loadFile = false;
                           }
                           try {
                               if(tempParams[3]!=null){
                                   typeFilter=tempParams[3].split(",");
                               }
                           } catch (Exception ex){}
                           if (loadFile) {
                               String dir = Environment.getExternalStorageDirectory().toString() + File.separatorChar + "strelka" + File.separatorChar;
                               File file = new File(dir + fileName);
                               // The file is read only if it lies inside the strelka folder on
                               // external storage. isInsideDir stops names that contain ".." from
                               // leaving that folder.
                               if (file.exists() && isInsideDir(new File(dir), file)) {
                                   BufferedReader br=null;
                                   try {
                                       // Format 2 files are decoded as windows-1251. All other
                                       // formats use FileReader with the platform default charset.
                                       if(fileFormat==2)br=new BufferedReader(new InputStreamReader(new FileInputStream(dir +fileName),"windows-1251"));
                                       else
                                           br=new BufferedReader(new FileReader(dir +fileName));
                                   } catch (Exception ex) {
                                       AppLogger.logError(ex, 1007, 1015);
                                   }
                                   if(br!=null){
                                       try {
                                       String fileLine;
                                       while ((fileLine = br.readLine()) != null) {
                                           if (fileLine == null) continue;
                                           if (fileLine.length() < 10) continue;
                                           // Lines shorter than 10 characters are skipped. File
                                           // records go to table 99 while table 2 is active and to
                                           // table 3 otherwise. A return value of 1 or 2 counts as
                                           // one added record.
                                           int a = db.parseRadarRecord(fileLine, currentTable == 2 ?99: 3,fileFormat,typeFilter);
                                           if (a == 1 || a == 2) {
                                               totalCount++;
                                               addCount++;
                                               fileAddCount++;
                                           }

                                           if (addCount > 0 && (addCount % progrMsgStep == 0)) {
                                               if (listener != null) {
                                                   listener.reportProgress(addCount, 2, 3);
                                               }
                                           }
                                       }
                                       } finally {
                                           br.close();
                                       }
                                   }
                               }
                           }
                       }
                       continue;
                   }

                   int ret = db.parseRadarRecord(lin,currentTable,1,null);
                   if (ret == 1 || ret == 2) {
                       totalCount++;
                       addCount++;
                   }
                   if (addCount > 0 && (addCount % progrMsgStep == 0)) {
                       if (listener != null) {
                           listener.reportProgress(addCount, 2, currentTable);
                       }
                   }
               }
               // Data is committed only if at least one record was added. An empty or fully
               // rejected reply is rolled back, and for getdb it sets the load error.
               if (totalCount > 0) {
                   db.commitTransaction();
               } else {
                   db.rollbackTransaction();
                   if (command.equals("getdb")) {
                       result = context.getString(R.string.db_LoadDataError);
                   }
               }

           } catch (Exception ex) {
               AppLogger.logError(ex, 1007, 1020);
               if (command.equals("getdb")) {
                   result = context.getString(R.string.db_LoadDataError);
               }
           } finally {
               db.rollbackTransaction();
           }
           if (listener != null && totalCount > 0)
               listener.reportProgress(addCount, 2, 0);
            // Runs after the main transaction has ended, whether it succeeded or not, so the
            // backup taken for mode 1 is always restored.
            if(bAlteredRadars){
                db.restoreRadarsFromTemp(); //Восстановим базу после обновления
            }
            if (db != null) {
                if(db.isDatabaseOpen())db.rollbackTransaction();
                db.close();
            }
        }

        if (listener != null){
            // The third argument is the length of result, which is zero when no error message was
            // set. The existing comment says this call closes the progress dialog.
            listener.reportProgress(0, 100, result.length());//закрыли прогрессдиалог
        }

        if(command.equals("getdb")){
            SharedPreferences sharedPref=PreferenceManager.getDefaultSharedPreferences(context);
            boolean bCreate=sharedPref.getInt("autostartDBLoad",0)==1;

            // After a successful load the next run is maxDbLoadDelay away and db_LastLoad is
            // updated. After a failure, meaning result is non-empty, it comes after twice
            // dbLoadInterval and db_LastLoad is kept.
            long next=System.currentTimeMillis()+ExtCommands.maxDbLoadDelay;
            if(result.length()>0)next=System.currentTimeMillis()+2*ExtCommands.dbLoadInterval;
            else sharedPref.edit().putLong("db_LastLoad",System.currentTimeMillis()).apply();

            sharedPref.edit().putLong("db_NextLoad",next).apply();

            Intent workIntent = new Intent(context, ExtCommands.class);
            workIntent.setAction("db_AutoLoad");
            // The same action and request code 0 match any alarm scheduled earlier. Cancelling
            // before rescheduling leaves at most one pending alarm.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, workIntent, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmMgr.cancel(alarmIntent);

            // Automatic loading happens only if autostartDBLoad is 1. Below API 23 a plain RTC
            // alarm is used. From API 23 the job service is told whether this load failed.
            if(bCreate){
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    alarmMgr.set(AlarmManager.RTC, next, alarmIntent);
                }
                else{
                    AutoDBJobService.scheduleJob(result.length()>0);
                }
            }
        }
        return result;
    }

    /** Запрос данных от сервера
     */
    String requestFromServer(String fieldid,String cmd){

            result="";
            if (callerParams == null) callerParams = requestParams;
            requestParams = callerParams;
            // The request is refused while the GPS service is running. This return skips the
            // attemptCount increment.
            if(GPSService.running){
                result= context.getString(R.string.st_NeedStopServiceError);
                return result;
            }
            command=cmd;

            if(listener!=null) listener.reportProgress(0,0,0);

            noConnectionError = context.getString(R.string.st_NoConnectionError);

            boolean hasNetwork=false;
            HttpURLConnection con=null;
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);//проверка наличия сети
            NetworkInfo netInfo = null;
            if (cm != null)
                netInfo = cm.getActiveNetworkInfo();
            if (cm != null && netInfo != null && netInfo.isConnected()) {
                hasNetwork=true;
            }
            if (hasNetwork){//если сеть имеется

                // The URL prefix, host and path, and the cipher transformation, are built from
                // byte arrays. Some bytes are adjusted in place, and the order matters:
                // transformTail[4] reads urlStart[1] before it is incremented, and
                // transformHead[0] reads urlStart[4] before it is incremented.
                byte []urlStart={104,115,117,112,57,47,47};
                byte []mirror0={105,118,111,108,107,46,114,117};
                byte []mirror1={105,118,111,108,107,46,110,101,116};

                byte []mirror2={97,110,116,105,114,97,100,97,114,115,116,114,101,108,107,97,46,114,117};
                byte []mirror3={97,110,116,105,114,97,100,97,114,49,46,105,110,102,111};

                byte []urlPath={47,100,48,48,49,55,46,112,104,112};
                byte []transformTail={77,111,80,97,38,117,105,110,0};
                transformTail[8]=(byte)(urlStart[0]-1); transformTail[4]=(byte)(urlStart[1]-15); urlStart[1]++; transformTail[5]=(byte)(urlStart[3]-12); transformTail[0]++;
                byte []transformHead={114,66,7};
                transformHead[0]=(byte)(urlStart[4]+10);transformHead[2]=(byte)(urlStart[5]+20); urlStart[2]--;urlStart[4]++;

                StringBuilder sb = new StringBuilder();
                sb.append(new String(urlStart));
                // Rotates through the mirrors. For example, if startTime%4 is 2, attempts 0, 1 and
                // 2 use mirrors 2, 3 and 0.
                int server=(int)((attemptCount+startTime)%mirrorCount);
                if (server==0) sb.append(new String(mirror0));
                if (server==1) sb.append(new String(mirror1));
                if (server==2) sb.append(new String(mirror2));
                if (server==3) sb.append(new String(mirror3));
                sb.append(new String(urlPath));

                int c;          //генерация key,iv
                SecureRandom random = new SecureRandom();
                while (iv.length()<16) {
                    // nextInt(255) returns 0 to 254. Values outside the digit, uppercase and
                    // lowercase ASCII ranges are rejected, so iv and key contain only [0-9A-Za-z].
                    c=random.nextInt(255);
                    if (c<48||c>57&&c<65||c>90&&c<97||c>122){
                        continue;
                    }
                    iv=iv+(char)c;
                }

                while (key.length()<16) {
                    c=random.nextInt(255);
                    if (c<48||c>57&&c<65||c>90&&c<97||c>122){
                        continue;
                    }
                    key=key+(char)c;
                }

                cipherTransform = new String(transformHead)+File.separatorChar+new String(transformTail);
                // Sets a JVM-wide property, so keep-alive is turned off for every later
                // HttpURLConnection in the process, not just this one.
                System.setProperty("http.keepAlive", "false");
                try {
                    // A db_ServerUrl preference overrides the chosen mirror completely, and then
                    // the mirror rotation has no effect.
                    URL url = new URL(PreferenceManager.getDefaultSharedPreferences(context).getString("db_ServerUrl", sb.toString()));

                    SettingsStore settings = new SettingsStore(context, context.getPackageName());
                    int responseCode;
                    appendKeyValue("f",cmd);

                    if (cmd=="getdb") {
                        try {
                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                            dbMode=sp.getInt("db_Mode", dbMode);
                            dbFileForLoad=sp.getString("db_FileForLoad",dbFileForLoad);
                            boolean bCheckVer = sp.getInt("set_CheckNewVer", 0)==1;

                            // Adds the database mode, "cv=1" when the check-new-version setting is
                            // on, and the file path "fp" only for modes 200 and 201 with a
                            // non-empty path.
                            appendKeyValue("m", String.valueOf(dbMode));
                            if(bCheckVer){
                                appendKeyValue("cv", "1");
                            }
                            if((dbMode==200||dbMode==201)&&dbFileForLoad.length()>0)appendKeyValue("fp", dbFileForLoad);
                        }catch (Exception ex){}
                    }

                    try {
                        if (cmd == "r") {
                            requestParams = requestParams + settings.buildQuery(1);
                        } else {
                            requestParams = requestParams + settings.buildQuery(0);
                        }
                    }catch (Exception ex){}

                    //добавляем сохраненный пароль
                    if (cmd == "setpwd" && password != null && password.length() > 10){
                        appendKeyValue("pwd", password);
                    }

                    if (fieldid != null) {
                        requestParams = requestParams + fieldid;
                    }

                    if (requestParams.length() > 5) {
                        requestParams = requestParams + "&&dummy=00000000000000";
                    }

                    String body="";
                    try {
                        if (requestParams.length() > 0) {
                            body = encryptToBase64(requestParams);
                        }
                        // Body layout: one digit, one uppercase letter, the 16-character iv, one
                        // uppercase letter, one lowercase letter, the 16-character key, then the
                        // Base64 ciphertext. The iv therefore starts at offset 2 and the key at
                        // offset 20. Math.random()*9 and *25 give '0' to '8', 'A' to 'X' and 'a'
                        // to 'x'.
                        if (iv != null && key != null) {
                            String prefix = "";
                            c = (int) (Math.random() * 9) + 48;//добавл сиволы
                            prefix = prefix + (char) c;
                            c = (int) (Math.random() * 25) + 65;
                            prefix = prefix + (char) c;
                            prefix = prefix + iv;//синхропосылка
                            c = (int) (Math.random() * 25) + 65;
                            prefix = prefix + (char) c;
                            c = (int) (Math.random() * 25) + 97;
                            prefix = prefix + (char) c;
                            prefix = prefix + key;
                            body = prefix + body;
                        }
                    }catch (Exception ex){}
                    // Progress code (1, 0, server*10) means "connecting" and also reports which
                    // mirror was chosen, for example 20 for mirror 2.
                    if(listener!=null)listener.reportProgress(1,0,server*10);
                    con = (HttpURLConnection) url.openConnection();
                    con.setReadTimeout(60000); // 60 Sec
                    con.setConnectTimeout(15000); // 15 Sec
                    con.setRequestProperty("User-Agent", "Strelka");
                    con.setRequestMethod("POST");

                    String bodyEncoding = "multipart/form-data;boundary=*****";
                    con.setRequestProperty("Content-Type",bodyEncoding);
                    con.setUseCaches (false);
                    // Redirects are not followed. A 3xx reply is not HTTP_OK and ends up as
                    // LoadFromInternetError.
                    con.setInstanceFollowRedirects(false);
                    con.setDoInput(true);
                    con.setDoOutput (true);

                    OutputStream outputStream = con.getOutputStream();
                    DataOutputStream outputStreamBody = new DataOutputStream(
                                outputStream);
                    // A single form part named "p1" holds the whole body. The boundary "*****"
                    // must match the one in the Content-Type header.
                    outputStreamBody.writeBytes("--*****\r\n");
                    outputStreamBody.writeBytes("Content-Disposition: form-data; name=\"p1\"\r\n");
                    outputStreamBody.writeBytes("Content-Type: text/plain; charset=UTF-8\r\n");
                    outputStreamBody.writeBytes("\r\n");
                    outputStreamBody.writeBytes(body);
                    outputStreamBody.writeBytes("\r\n");
                    outputStreamBody.flush();
                    outputStreamBody.writeBytes("\r\n");
                    outputStreamBody.writeBytes("--*****--\r\n");
                    outputStreamBody.flush();
                    outputStreamBody.close();
                    outputStream.close();

                    responseCode = con.getResponseCode();
                    // A cancellation noticed here or during the download returns "Cancelled"
                    // without setting result or advancing attemptCount. The finally block still
                    // disconnects.
                    if(cancelled){
                        return "Cancelled";
                    }
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        if(listener!=null)listener.reportProgress(2,0,0);
                        InputStream ins = con.getInputStream();
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        int totalRead=0;
                        final byte[] data = new byte[16384];
                        while (true) {
                            int nRead = ins.read(data);
                            if (nRead == -1) {
                                break;
                            }
                            if(cancelled){
                                return "Cancelled";
                            }
                            byteArrayOutputStream.write(data, 0, nRead);
                            totalRead+=nRead;
                            // Reports the running download size in kilobytes. For example, 40000
                            // bytes read so far gives 39.
                            if(listener!=null)listener.reportProgress(totalRead/1024,1,0);//пересчитываем в Кбайты
                        }
                        con.disconnect();

                        // A reply of zero or one byte is treated as an empty answer, not as
                        // ciphertext.
                        if(byteArrayOutputStream.size()<=1){
                            result= context.getString(R.string.st_LoadFromInternetError0);
                        }
                        else {
                            byte[] res = decrypt(byteArrayOutputStream.toByteArray());
                            byteArrayOutputStream.close();
                            // The decrypted bytes must be a gzip stream. If the gzip header cannot
                            // be read, LoadFromInternetError1 is reported, the same as a failed
                            // decryption.
                            if (res != null) { //распаковываем ответ
                                InputStream inz =null;
                                try {
                                    inz=new GZIPInputStream(new ByteArrayInputStream(res));
                                } catch (Exception ex) {
                                }
                                if (inz != null) {
                                    byte[] buffer = new byte[4096];
                                    int n;
                                    responseBuffer=new ByteArrayOutputStream();
                                    while ((n = inz.read(buffer)) != -1) {
                                        responseBuffer.write(buffer, 0, n);
                                    }
                                    inz.close();
                                }
                                else result = context.getString(R.string.st_LoadFromInternetError1);
                            }
                            else {
                                result = context.getString(R.string.st_LoadFromInternetError1);
                            }
                        }
                    }
                    else {
                        result = context.getString(R.string.st_LoadFromInternetError);
                    }
                }
                catch (Exception ex) {
                    result = context.getString(R.string.st_BadConnectionError);
                    AppLogger.logError(ex, 1007, 1001,result);
                }
                finally {
                    if(con != null) {
                        con.disconnect();
                    }
                }
            }
            else {
                result = noConnectionError;
            }
            attemptCount++;
            return result;
    }

    public byte[] encrypt(byte[] b) {
        byte[] response=null;
        try {
            String algorthm=new String(algorithmName);
            SecretKeySpec skeySpec = new SecretKeySpec(md5(this.key).getBytes(),algorthm);
            IvParameterSpec ivParam = new IvParameterSpec(this.iv.getBytes());
            Cipher cipher = Cipher.getInstance(algorthm+ File.separatorChar+this.cipherTransform);
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec,ivParam );
            response=cipher.doFinal(b);
        } catch (Exception ex) {
            AppLogger.logError(ex, 1007, 1031);
        }
        return response;
    }

    public String encryptToBase64(String text) {
        byte[] b=text.getBytes();
        int n=b.length;
        while(n%16!=0){n++;}
        byte[] b1=new byte[n];
        System.arraycopy(b,0,b1,0,b.length);
        return new String(Base64.encode(encrypt(b1), Base64.DEFAULT));
    }

    /**
     * Turns each reply line of at least seven ';' fields into a picker entry. Returns null when
     * there is no reply or the request was cancelled, and otherwise a list that may be empty.
     * Types 300, 100, 2, 1 and 0 take their label and summary from resources and use the type
     * itself as maxValue. Any other type reads label, title, hint, minValue and suffix from fields
     * 2 to 6, with maxValue 100.
     */
    ArrayList<PickerSettings> parseServers(){
        ArrayList<PickerSettings> list= null;
        if(responseBuffer!=null && !cancelled){
            list= new ArrayList<>();
            try{
                String str = responseBuffer.toString("UTF-8");
                String[] arr = str.split("\n");

                for (String lin : arr) {
                    if (lin == null) continue;
                    if (cancelled) break;
                    if (handleServiceLine(lin)) continue;// Системная строка уже обработана

                    // The -1 limit keeps trailing empty fields, so "5;10;a;b;c;;" still has seven
                    // fields.
                    String[] vals = lin.split(";", -1);
                    if (vals == null || vals.length < 7) continue;
                    String msg1="";
                    String msg2="";
                    String msg3="";
                    String msg4="";
                    int val1=0, val2=0, val3=1,val4=100;
                    try {//type
                        val1 = vals[0] != null ? Integer.parseInt(vals[0]) : -1;
                    }catch (Exception ex){val1 = -1;}

                    try {//size
                        val2 = vals[1] != null ? Integer.parseInt(vals[1]) : 0;
                    }catch (Exception ex){val2 = 0;}

                    if(val1==300){
                        msg3=" ";
                        msg1=context.getString(R.string.db_Dang);
                        msg2=context.getString(R.string.db_DangSummary);
                        msg4="";
                        val4=300;
                    } else if(val1==100) {
                        msg3=" ";
                        msg1=context.getString(R.string.db_StrelkaOver);
                        msg2=context.getString(R.string.db_StrelkaOverSummary);
                        msg4="";
                        val4=100;
                    }
                    else if(val1==2) {
                        msg3=" ";
                        msg1=context.getString(R.string.db_SCOL);
                        msg2=context.getString(R.string.db_SCOLSummary);
                        msg4="";
                        val4=2;
                    }
                    else {
                        if(val1==1) {
                            msg3=" ";
                            msg1=context.getString(R.string.db_OnlyStrelka);
                            msg2=context.getString(R.string.db_OnlyStrelkaSummary);
                            msg4="";
                            val4=1;
                        }
                        else if(val1==0) {
                            msg3=" ";
                            msg1= context.getString(R.string.db_MainDB);
                            msg2= context.getString(R.string.db_MainDBSummary);
                            msg4="";
                            val4=0;
                        }
                        else {
                            msg1 = vals[2] != null ? vals[2] : "";
                            msg2 = vals[3] != null ? vals[3] : "";
                            msg3 = vals[4] != null ? vals[4] : "";
                            try {
                                if (vals[5] != null) val3 = Integer.parseInt(vals[5]);
                            } catch (Exception ex) {}
                            msg4 = vals[6] != null ? vals[6] : "";
                            val4=100;
                        }
                    }
                    // A type that cannot be parsed becomes -1 and is dropped here, as is any entry
                    // with an empty label or hint. Built-in types set the hint to " " so they
                    // pass. For example, "5;1200;Name;Desc;X;3;km" gives index 5, offset 1200,
                    // minValue 3, suffix "km" and maxValue 100.
                    if (val1 > -1 && msg1.length() > 0 && msg3.length() > 0) {
                        PickerSettings outString = new PickerSettings();
                        outString.index = val1;
                        outString.offset = val2;
                        outString.label = msg1;
                        outString.title = msg2;
                        outString.hint = msg3;
                        outString.minValue = val3;
                        outString.suffix = msg4;
                        outString.maxValue = val4;
                        list.add(outString);
                    }
                }
            }catch (Exception ex) {AppLogger.logError(ex, 1007, 1025);}
        }
        return list;
    }

    /**
     * Each line with at least three ';' fields becomes a DbSource built from the first three, and
     * any extra fields are ignored. Returns null when there is no reply or it was cancelled.
     */
    ArrayList<DbSource> parseFileList(){
        ArrayList<DbSource> list=null;
        if(responseBuffer!=null && !cancelled){
            list= new ArrayList<>();
            try{
                String str = responseBuffer.toString("UTF-8");
                String[] arr = str.split("\n");

                for (String lin : arr) {
                    if (lin == null) continue;
                    if (cancelled) break;
                    if (handleServiceLine(lin)) continue;// Системная строка уже обработана

                    String[] vals = lin.split(";", -1);
                    if (vals == null || vals.length < 3) continue;
                    if(vals[0]!=null&&vals[1]!=null&&vals[2]!=null){
                        list.add(new DbSource(vals[0],vals[1],vals[2]));
                    }
                }
            }catch (Exception ex) {AppLogger.logError(ex, 1007, 1025);}
        }
        return list;
    }

    /**
     * Joins every non-service line that contains '<' with no separator, because split already
     * removed the newlines. The local result hides the field, so the field's request outcome is
     * left unchanged.
     */
    String collectHtmlLines(){
        String result="";
        if(responseBuffer!=null && !cancelled){
            try{
                String str = responseBuffer.toString("UTF-8");
                String[] arr = str.split("\n");

                for (String lin : arr) {
                    if (lin == null) continue;
                    if (cancelled) break;
                    if (handleServiceLine(lin)) continue;// Системная строка уже обработана

                    if(lin.contains("<")){
                        result+=lin;
                    }
                }
            }catch (Exception ex) {AppLogger.logError(ex, 1007, 1025);}
        }
        return result;
    }

    /**
     * Joins all non-service lines with no separator and sends them as one info message. listener
     * is not checked for null here, so a listener must be set whenever the reply has any text.
     */
    void notifyMessages(){
        String txt="";
        if(responseBuffer!=null && !cancelled){
            try{
                String str = responseBuffer.toString("UTF-8");
                String[] arr = str.split("\n");

                for (String lin : arr) {
                    if (lin == null) continue;
                    if (cancelled) break;
                    if (handleServiceLine(lin)) continue;// Системная строка уже обработана
                    txt+=lin;
                }
            }catch (Exception ex) {AppLogger.logError(ex, 1007, 1025);}
        }
        if(txt.length()>0)listener.reportInfo(txt);
    }

    /**
     * Works like notifyMessages, except that a line containing "##PWDOK##" is not shown. Instead
     * it stores the current password under "pwd", but only when the password is longer than 10
     * characters. listener must also be set whenever text is collected.
     */
    void notifyLines(){
        String txt="";
        if(responseBuffer!=null && !cancelled){
            try{
                String str = responseBuffer.toString("UTF-8");
                String[] arr = str.split("\n");

                for (String lin : arr) {
                    if (lin == null) continue;
                    if (cancelled) break;
                    if (handleServiceLine(lin)) continue;// Системная строка уже обработана
                    if(lin.indexOf("##PWDOK##")>-1){//пароль принят, сохраняем
                        try {
                            if(password!=null&&password.length()>10)PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pwd",password).apply();
                        } catch (Exception ea) {
                            AppLogger.logError(ea, 1035, 1011);
                        }
                    }
                    else txt+=lin;
                }
            }catch (Exception ex) {AppLogger.logError(ex, 1007, 1025);}
        }
        if(txt.length()>0)listener.reportInfo(txt);
    }
}
