/*
 * Holds shared static state and helpers for in-app purchasing, plus a few 3D math routines for
 * picking and distances. A purchase goes through launchPurchase, which asks billingService for a
 * buy intent, starts it and sets the saved profile's fastForward flag. verifyPurchaseData then
 * checks the returned purchaseData; on a match it stores purchaseToken and productId and starts a
 * server request. consumePurchase later clears the flag and passes purchaseToken to the service.
 * Every field is static and shared, so the calls must run in that order, and billingService and
 * billingReady must be set before a launch.
 */
package app.graphics;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.opengl.Matrix;
import android.os.Bundle;

import org.json.JSONObject;

import app.texture.Battle;
import app.texture.BillingServiceConnection;
import billing.InAppBillingService;
import com.seldedor.game.ServerProtocol;

public final class BillingHelper
{
    /**
     * launchPurchase returns -1 until this is true and billingService is non-null.
     */
    public static boolean billingReady  = false;
    public static boolean battleResultSent  = false;
    public static int billingRequestCode;
    public static int purchaseRequestCode;
    
    // in-app billing service
    public static InAppBillingService billingService;    
    public static BillingServiceConnection billingListener;
    
    /**
     * productId and purchaseToken are filled by verifyPurchaseData on a payload match;
     * consumePurchase reads purchaseToken, so it must run after a verified purchase.
     */
    public static String productId;
    /**
     * Raw purchase JSON that verifyPurchaseData parses; it must be assigned before that call.
     */
    public static String purchaseData;
    public static String purchaseToken;
    public static String developerPayload;
    
    public static int battleResult, killCount, coinsEarned, unitsTrained, coinsSpent, reportStep, spearmenTrained;
    public static int wizardsTrained, archersTrained, axemenTrained, healersTrained, thunderSpellsUsed, speedSpellsUsed, freezeSpellsUsed;
    public static float battleTime;    

    
    // 3D space related functions
    public static void unproject(float screenWidth, float screenHeight, float touchX, float touchY, Matrix4 projectionMatrix, Matrix4 viewMatrix, Vector3 rayOrigin, Vector3 rayDirection)
    {
        // Builds a pick ray from a touch point. The touch becomes normalized device coordinates in
        // -1..1, which are divided by the projection's x and y scale terms p[0] and p[5] to give a
        // view-space direction at depth 1. The inverted view then turns that direction into world
        // space. At the screen center nx and ny are 0, so the direction is just elements 2, 6 and
        // 10 of the inverse view. The direction is not normalized.
        final float[] inverseView  = new float[16];
        final float[] p = projectionMatrix.values;       

        // get ray down view axis
        final float nx =  (2 * touchX / screenWidth - 1) / p[0];
        // Negated because screen y grows downward: touchY = 0 gives ny = 1 / p[5], the top edge.
        final float ny = -(2 * touchY / screenHeight - 1) / p[5];
        Matrix.invertM(inverseView, 0, viewMatrix.values, 0);
        rayDirection.x = inverseView[0] * nx + inverseView[1] * ny + inverseView[2] * 1;
        rayDirection.y = inverseView[4] * nx + inverseView[5] * ny + inverseView[6] * 1; 
        rayDirection.z = inverseView[8] * nx + inverseView[9] * ny + inverseView[10] * 1;         
        
        // The ray starts at the position read from elements 3, 7 and 11 of the inverted view.
        rayOrigin.x  = inverseView[3];
        rayOrigin.y  = inverseView[7];
        rayOrigin.z  = inverseView[11];
    }
    
    /**
     * Returns true whenever purchaseData parses and has a developerPayload key, whether or not the
     * payload matches. Only a thrown exception, such as bad JSON or a missing key, gives false. A
     * match stores the token and product and starts server request 22; a mismatch clears the
     * pending flag that launchPurchase set.
     */
    public static boolean verifyPurchaseData()
    {        
        try
        {
            JSONObject dataObject = new JSONObject(purchaseData);
            
            // only accept purchases carrying the expected developer payload
            if (dataObject.getString("developerPayload").equals("h_iap_security"))
            {                
                purchaseToken = dataObject.getString("purchaseToken");
                productId      = dataObject.getString("productId");    
                ServerProtocol.startRequest(22);        
            }
            else
            {
                // purchase not expected, clear the pending flag
                Battle.profile.fastForward = false;
                Battle.profile.save();                
            }
            
            return true;
        }
        catch (Exception e)
        {
        }
        
        return false;
    }
    
    /**
     * Squared distance on the XZ plane only, with y ignored: (0, 5, 0) to (3, 0, 4) gives 25. No
     * square root is taken, which suits comparisons.
     */
    public static float distanceSquared(Vector3 src, Vector3 dest)
    {
        final float deltaX = dest.x - src.x;
        final float deltaZ = dest.z - src.z;
        return deltaX * deltaX + deltaZ * deltaZ;
    }    
    
    /**
     * Full 3D Euclidean distance, unlike distanceSquared: (0, 0, 0) to (1, 2, 2) gives 3.
     */
    public static float distance(Vector3 src, Vector3 dest)
    {
        final float deltaX = src.x - dest.x;
        final float deltaY = src.y - dest.y;
        final float deltaZ = src.z - dest.z;
        return (float)Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ);
    }    
    
    // other
    public static int getResponseCode(Bundle buILogBundle)
    {
        // A missing code counts as 0, which launchPurchase accepts as success. A Long is narrowed
        // to int, and any other type gives -1, which launchPurchase treats as failure.
        Object code = buILogBundle.get("RESPONSE_CODE");
        if (code == null) 
            return 0;
       
        if (code instanceof Integer)
            return (Integer)code;
        else if (code instanceof Long)
            return (int)((Long)code).longValue();
        else
            return -1;
    }
    
    // clears the pending flag and consumes the purchase
    public static boolean consumePurchase()
    {
        try
        {
            // The flag is cleared and saved before the service call, so it stays cleared even if
            // that call throws and false is returned.
            Battle.profile.fastForward = false;
            Battle.profile.save();           
            
            // Needs purchaseToken from verifyPurchaseData. The call's result is not inspected, so
            // true only means no exception was thrown.
            billingService.fetchCodeFor(Engine.activity.getPackageName(), purchaseToken);
            return true;
        }    
        catch (Exception e) 
        {    
        }

        return false;
    }
    
    // return codes, 1 = launched    0 = failed     -1 = billing not ready 
    public static int launchPurchase(Activity activity, String productId, int requestCode)
    {
        // Both the connection and the ready flag are required; otherwise nothing is requested.
        if (billingService == null || !billingReady) 
                return -1;
            
        try 
        {
            Bundle buyIntentBundle = billingService.fetchBundleFor(Engine.activity.getPackageName(), productId);
            // Any nonzero code, including -1 for an unexpected type, stops here with 0.
            if (BillingHelper.getResponseCode(buyIntentBundle) != 0) 
                return 0;
                
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (pendingIntent == null) 
                return 0;
            
            // The pending flag is set only after the purchase screen has started, so a failure
            // before this line leaves the profile unchanged.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
            
            // mark the purchase as pending in the saved profile
            Battle.profile.fastForward = true;
            Battle.profile.save();
        }
        catch (Exception ex)
        {             
            return 0;
        }
        
        return 1;
    }
    
}
