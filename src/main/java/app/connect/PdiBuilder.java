/*
 * Builds a JSON object with user token, device id and app id, or logs the reason and returns null
 * when any input is missing.
 */
package app.connect;

import android.text.TextUtils;

import app.storage.BdUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PdiBuilder
{
    public static JSONObject getSpecificPdi(String appId)
    {
        // The stored context id serves as the user token.
        return buildSpecificPdi(appId, ConnectPrefs.getInstance().getContextId());
    }

    public static JSONObject buildSpecificPdi(String appId, String userToken)
    {
        String desc = null;
        // The first failing check sets desc, which is logged once before the null return.
        if (TextUtils.isEmpty(appId))
        {
            desc = "getSpecificPdi: appID is empty";
        }
        else if (TextUtils.isEmpty(userToken))
        {
            desc = "getSpecificPdi: userToken is empty";
        }
        else if (ConnectPrefs.getInstance() == null)
        {
            desc = "getSpecificPdi: ConnectLoginSettings.getInstance() is NULL";
        }
        else
        {
            // The device id comes from the stored unique id.
            String deviceID = ConnectPrefs.getInstance().getUniqueId();
            if (TextUtils.isEmpty(deviceID))
            {
                desc = "getSpecificPdi: deviceID is empty";
            }
            else
            {
                JSONObject result = null;
                try
                {
                    // only hand out the object once every field has been set
                    JSONObject pdi = new JSONObject();
                    pdi.put("user_token", userToken);
                    pdi.put("device_id", deviceID);
                    pdi.put("app_id", appId);
                    // result is assigned only after all three puts succeed.
                    result = pdi;
                }
                catch (JSONException e)
                {
                    // On a JSONException result stays null and is returned here, without the desc
                    // log.
                    BdUtils.logError(TAG, "JSONException : " + e);
                }
                return result;
            }
        }

        BdUtils.logError(TAG, desc);
        return null;
    }
    private static final String TAG = "BdPdi";
}
