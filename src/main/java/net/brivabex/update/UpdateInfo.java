/*
 * Describes an app release, either parsed from a server JSON object or built for the running app.
 * The JSON constructor copies each present, non-null field and leaves the rest null, and sets
 * updateType only on an exact name match. fromContext fills the running app's package, platform, a
 * short name and its version details.
 */
package net.brivabex.update;

import android.content.Context;
import android.content.pm.PackageManager;

import net.brivabex.util.Logger;

import org.json.JSONObject;

public class UpdateInfo {
    public UpdateType updateType;
    public String name,packageName,versionCode,versionName,platform,releaseNote;
    /**
     * Used by fromContext, so a locally built instance starts as a general update.
     */
    private UpdateInfo(){
        updateType = UpdateType.general;
    }
    /**
     * Unlike fromContext, updateType stays null here when the key is missing or does not match;
     * "Critical" gives null because the comparison is case-sensitive.
     */
    public UpdateInfo(JSONObject jsonObject){
        try{
            if (!jsonObject.isNull("updateType")){
                if (UpdateType.general.toString().equals(jsonObject.getString("updateType"))){
                    updateType = UpdateType.general;
                }else if (UpdateType.critical.toString().equals(jsonObject.getString("updateType"))){
                    updateType = UpdateType.critical;
                }
            }
            if (!jsonObject.isNull("releaseNote")){
                releaseNote = jsonObject.getString("releaseNote");
            }
            if (!jsonObject.isNull("name")){
                name = jsonObject.getString("name");
            }
            if (!jsonObject.isNull("packageName")){
                packageName = jsonObject.getString("packageName");
            }
            if (!jsonObject.isNull("releaseNote")){
                releaseNote = jsonObject.getString("releaseNote");
            }
            if (!jsonObject.isNull("versionCode")){
                versionCode = jsonObject.getString("versionCode");
            }
            if (!jsonObject.isNull("versionName")){
                versionName = jsonObject.getString("versionName");
            }
        }catch (Exception e){
            // A failure stops parsing, and the fields set before it keep their values.
            Logger.log("HD","parsing Application error",e);
        }
    }

    public static UpdateInfo fromContext(Context context){
        UpdateInfo appInfo = new UpdateInfo();
        appInfo.packageName = context.getPackageName();
        appInfo.platform = "Android";
        // Takes the text after the last dot: "com.example.app" becomes "app", and a name without
        // dots is kept whole because lastIndexOf gives -1.
        appInfo.name = appInfo.packageName.substring(appInfo.packageName.lastIndexOf(".")+1);
        try{
            PackageManager packageManager = context.getPackageManager();
            // Versions are stored as text; if the package lookup throws, both stay null while
            // package, platform and name are already set.
            appInfo.versionCode = ""+packageManager.getPackageInfo(appInfo.packageName, 0).versionCode;
            appInfo.versionName = ""+packageManager.getPackageInfo(appInfo.packageName, 0).versionName;
        }catch (Exception e){
            Logger.log("HD", e.getMessage(),e);
        }
        return appInfo;
    }
}
