/*
 * Counts app usage in three places: a per-phone counter in shared preferences, the counter field
 * of this device's Firestore document, and a shared global counter that is raised only during the
 * first 20 uses on a phone and only when the Synched preference is present.
 */
package com.raldanex.pel.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.raldanex.pel.ApplicationPel;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

public class FireBaseManager
{

    public static FirebaseFirestore Base;


    /**
     * Reassigns the static field to FirebaseFirestore.getInstance() on every call.
     */
    public static FirebaseFirestore getBase(){
        Base = FirebaseFirestore.getInstance();
                return Base;
    }

    public static void IncrementMotorValues(){

        SharedPreferences place = ApplicationPel.getContext().getSharedPreferences("MySharedPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = place.edit();

        //Creating a private counter for the app usage

        if(!place.contains("PersonalCounter")){
            edit.putInt("PersonalCounter",1);
            Log.e("new Value",String.valueOf(1));
            edit.apply();
        }else{

            int counter= place.getInt("PersonalCounter",0);
            int newValue = counter+1;

            edit.putInt("PersonalCounter",newValue);
            Log.e("new Value",String.valueOf(newValue));
            edit.apply();
        }



        DocumentReference userDeviceRef = FireBaseManager.getBase().collection("UserDevices").document(ApplicationPel.getUniqueID());

        // The Firestore update is asynchronous and its result is not awaited here.
        userDeviceRef.update("counter", FieldValue.increment(1L));//Increase private counter
        // apply updates the in-memory preferences at once, so this read sees the value just
        // stored: calls 1 through 20 pass, call 21 does not.
        if (place.getInt("PersonalCounter",0) <= 20)
        {
            if(place.contains("Synched")) {// Increase global counter for the first 20 times on this phone
                DocumentReference globalCounterRef = FireBaseManager.getBase().collection("GlobalCounter").document("GlobalCounter");
                globalCounterRef.update("Counter", FieldValue.increment(1L));
            }
        }

    }


}
