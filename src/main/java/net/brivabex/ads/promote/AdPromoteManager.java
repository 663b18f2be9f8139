/*
 * Fetches promoted-app ads from the server, picks one whose app is not installed and that has not
 * been shown yet, downloads its image and shows it in a dialog whose image and store icon hand its
 * package to Links.openAppPage. A static AdState, set once by init, is shared by every instance
 * and holds the context, the loaded ads and the packages already shown; each instance keeps its
 * own current ad and listener. init must run before loadAds, and showAdDialog only shows something
 * once the current ad has a bitmap, which onAdReady signals. Packages already shown are sent back
 * with the next request.
 */
package net.brivabex.ads.promote;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import net.brivabex.R;
import net.brivabex.ads.AdCapping;
import net.brivabex.update.UpdateInfo;
import net.brivabex.update.UpdateRequestQueue;
import net.brivabex.bitmap.BitmapUtil;
import net.brivabex.device.DeviceInfo;
import net.brivabex.network.JsonRequest;
import net.brivabex.util.DateFormatUtil;
import net.brivabex.util.Links;
import net.brivabex.util.Logger;
import net.brivabex.util.ServerUrl;
import net.brivabex.views.AdDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdPromoteManager  {
    private PromoAd currentAd;
    /**
     * Static, so every manager instance shares one state; only the first init call fills it, and
     * later calls with another context are ignored.
     */
    private static AdState state;
    private AdPromoteListener listener;
    public static void init(Context context){
        if (state==null){
            state = new AdState();
            state.appInfo = UpdateInfo.fromContext(context);
            state.deviceInfo = DeviceInfo.getInstance(context);
            // This context serves preferences, the server URL, install checks and request sending,
            // so it must live as long as ads are loaded.
            state.context = context;
        }
    }

    /**
     * Returns the shown dialog, or null when no ad is ready or building the dialog throws.
     */
    public AdDialog showAdDialog(final Activity activity) {
        final AdDialog dialog;
        if (isAdReady()){
            try{
                // The package is recorded as shown before the dialog is built, so it stays
                // recorded even if construction throws below.
                state.addPendingPackage(currentAd.packageName);
                dialog = new AdDialog(activity, R.layout.fragment_adpopup );
                ImageView imageView = dialog.findViewById(R.id.imageViewAd);
                imageView.setImageBitmap(currentAd.bitmap);
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        if (listener!=null)listener.onAdShown();
                        // The capping time is stamped when the dialog actually appears, not when
                        // it is built.
                        AdCapping.markAdShown(state.context);
                    }
                });
                dialog.findViewById(R.id.imageViewClose).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener!=null)listener.onAdClosed();
                        dialog.dismiss();;
                    }
                });
                // Tapping the image or the store icon both report onAdClosed, dismiss, then use
                // whatever currentAd holds at tap time.
                dialog.findViewById(R.id.imageViewAd).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener!=null)listener.onAdClosed();
                        dialog.dismiss();
                        Links.openAppPage(activity,currentAd.packageName);
                    }
                });
                dialog.findViewById(R.id.imageViewGooglePlayStore).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener!=null)listener.onAdClosed();
                        dialog.dismiss();
                        Links.openAppPage(activity,currentAd.packageName);
                    }
                });
                dialog.show();
                return dialog;
            }catch (Exception e){
                Logger.log("HD","display ad promote erroe",e);
            }
        }
        return null;
    }
    /**
     * Posts the shown packages, rebuilds the loaded list from the reply, picks the next unshown
     * ad, and reports the result through the listener. Error codes: 1 the request could not be
     * built or queued, 2 the reply could not be parsed, 3 network failure or bitmap download
     * failure, 4 the loaded list exists but is empty.
     */
    public void loadAds(){
        Logger.log("HD", "loading ad "+ DateFormatUtil.formatDate(System.currentTimeMillis(), "HH:mm:ss"));
        try{
            String url = ServerUrl.getServerUrl(state.context) +"/"+ state.context.getString(R.string.ad_promote_url);
            JSONObject data = new JSONObject();
            // When nothing has been shown yet, the body is an empty JSON object with no "ads" key.
            if (state!=null && state.pendingPackages !=null){
                JSONArray packages = new JSONArray();
                for (String pendingPackage : state.pendingPackages) {
                    packages.put(pendingPackage);
                }
                if (packages.length()>0){
                    data.put("ads",packages);
                }
            }
            // The request is queued by casting state.context to UpdateRequestQueue, so the init
            // context must implement it; otherwise the ClassCastException is caught below as error
            // 1.
            JsonRequest request = new JsonRequest(state.context,Request.Method.POST,url, data,new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Logger.log("HD","ads response<"+response);
                    try{
                        // A reply with no "ads", or a null one, triggers no listener call and
                        // keeps the current ad.
                        if (!response.isNull("ads")){
                            //cleaning
                            recycleAd();
                            JSONArray ads = response.getJSONArray("ads");;
                            for (int i=0;i<ads.length();i++){
                                JSONObject adDetail = ads.getJSONObject(i);
                                PromoAd ad = new PromoAd();
                                ad.id = adDetail.getString("id");
                                ad.packageName = adDetail.getString("packageName");
                                // The Base64 field is decoded to text and kept for
                                // BitmapUtil.downloadBitmap; no image is fetched yet.
                                ad.imageData = new String(Base64.decode(adDetail.getString("image"),Base64.DEFAULT));
                                if (!Links.isAppInstalled(state.context, ad.packageName)){
                                    // addLoadedAd skips ads whose package is already listed, so
                                    // the list grows across calls and an older entry wins over a
                                    // newer one for the same package.
                                    state.addLoadedAd(ad);
                                }
                            }
                            if (state.loadedAds !=null){
                              if (!state.loadedAds.isEmpty()){
                                  //find an ad
                                  boolean refresh = true;
                                  for (PromoAd a : state.loadedAds) {
                                      if (currentAd!=null && a.packageName.equals(currentAd.packageName)){
                                          continue;
                                      }
                                      if (state.pendingPackages!=null && state.pendingPackages.contains(a.packageName)){
                                          continue;
                                      }
                                      currentAd = a;
                                      refresh = false;
                                      break;
                                  }
                                  //refresh list
                                  if (refresh){
                                      // Every loaded ad was already shown, so the cycle restarts:
                                      // with A and B both pending, this call picks nothing and
                                      // calls no listener, and the next request sends no "ads" and
                                      // picks A.
                                      state.pendingPackages = null;
                                  }
                              }else{
                                  notifyError(4);
                              }
                            }
                            if (currentAd !=null){
                                Logger.info("HD","ad bitmap "+ currentAd.bitmap);
                                // Bitmaps are dropped by recycleAd, so an ad chosen again is
                                // downloaded again.
                                if (currentAd.bitmap==null){
                                    //load it
                                   new AsyncTask(){
                                       @Override
                                       protected Object doInBackground(Object[] params) {
                                           Exception ex  = null ;
                                           try{
                                               Logger.log("HD","getting bitmap "+ currentAd.imageData);
                                               currentAd.bitmap = BitmapUtil.downloadBitmap(state.context,currentAd.imageData);
                                           }catch (Exception e){
                                               ex = e;
                                               Logger.log("HD","getting bitmap error",e);
                                           }
                                           return ex;
                                       }

                                       @Override
                                       protected void onPostExecute(Object object) {
                                           if (object instanceof Exception){
                                               notifyError(3);
                                           }else{
                                               notifyAdLoaded(currentAd);
                                           }
                                       }
                                   }.execute();
                                }else{
                                    notifyAdLoaded(currentAd);
                                }
                            }
                        }
                    }catch (Exception e){
                        Logger.log("HD", "parsing ad failed ", e);
                        notifyError(2);
                    }
                }
            },new Response.ErrorListener(){
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.log("HD", "load ad failed", error);
                    notifyError(3);
                }
            });
            ((UpdateRequestQueue)state.context).enqueue(request);
        }catch (Exception e){
            Logger.log("HD", "load ad error", e);
            notifyError(1);
        }
    }

    void notifyError(int errorCode){
        if (listener!=null)listener.onAdError(errorCode);
    }
    void notifyAdLoaded(PromoAd ad){
        if (listener!=null)listener.onAdReady(ad);
    }
    public void setListener(AdPromoteListener listener) {
        this.listener = listener;
    }

    public boolean isAdReady(){
        // True only after the current ad's bitmap has been downloaded; a freshly chosen ad stays
        // not ready until then.
        return currentAd !=null && currentAd.bitmap!=null;
    }

    public void recycleAd(){
        // The ad stays in the loaded list: without its recycled bitmap it is downloaded again.
        if (currentAd !=null && currentAd.bitmap!=null) {
            currentAd.bitmap.recycle();
            currentAd.bitmap = null;
        }
        currentAd = null;
    }


    /**
     * Process-wide state shared by all managers through the static field.
     */
    static class AdState{
        Context context;
        UpdateInfo appInfo;
        DeviceInfo deviceInfo;
        /**
         * Packages passed to showAdDialog, without duplicates; null until the first show and again
         * after a cycle reset.
         */
        List<String> pendingPackages;
        /**
         * Ads from every reply whose app was not installed when parsed; this class only adds to
         * it.
         */
        List<PromoAd> loadedAds;

        void addPendingPackage(String pendingPackage){
            if (pendingPackages ==null){pendingPackages = new ArrayList<String>();}
            if (!pendingPackages.contains(pendingPackage)){
                pendingPackages.add(pendingPackage);
            }
        }

        void addLoadedAd(PromoAd ad){
            if (loadedAds ==null) loadedAds = new ArrayList<PromoAd>();
            // contains relies on PromoAd.equals, so ads are deduplicated by package name alone.
            if (!loadedAds.contains(ad)){
                loadedAds.add(ad);
            }
        }
    }
}
