/*
 * Declares the calls screens make on the background service: sign-in, family member lookup and
 * editing, status and location requests, payments, photo uploads and history. It also declares a
 * binder Stub that the service's object extends. Stub registers itself under DESCRIPTOR, and
 * asInterface turns the IBinder handed to a ServiceConnection back into this interface through
 * queryLocalInterface.
 */
package com.miritec.android.safetymap.service;

import android.app.PendingIntent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.miritec.android.data.CheckoutGpsInfo;
import com.miritec.android.data.HistoryRecord;
import com.miritec.android.data.family.FamilyMember;

import java.util.List;
import java.util.Map;

/**
 * The service's binder interface, in the form the aidl tool gives it. The service and the app run
 * in one process, so calls go straight to the service's object and nothing is marshalled.
 */
public interface Life360ServiceInterface extends IInterface {

    /**
     * A Stub is both the Binder given to clients and the implementation of this interface; a
     * concrete subclass supplies the methods declared below.
     */
    public static abstract class Stub extends Binder implements Life360ServiceInterface {
        private static final String DESCRIPTOR = "com.miritec.android.safetymap.service.Life360ServiceInterface";

        public Stub() {
            // Registering under DESCRIPTOR is what lets queryLocalInterface in asInterface find
            // this object. Without it, asInterface would return null.
            attachInterface(this, DESCRIPTOR);
        }

        public static Life360ServiceInterface asInterface(IBinder obj) {
            // There is no proxy fallback. A null binder, or one with no local interface registered
            // under DESCRIPTOR, gives null, so a null result means no usable service.
            return obj == null ? null : (Life360ServiceInterface) obj.queryLocalInterface(DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * Every method declares RemoteException as aidl interfaces do, so callers such as
     * FamilyPhotoStrip catch it even though no marshalling takes place.
     */
    void addUpdateListener(PendingIntent pendingIntent) throws RemoteException;
    void addLocationListener(PendingIntent pendingIntent) throws RemoteException;
    void sync() throws RemoteException;
    void syncAndWait() throws RemoteException;
    boolean isAuthorized() throws RemoteException;
    void signin(String login, String pwd) throws RemoteException;
    String sendCreate(String login, String pwd, Map values) throws RemoteException;
    void exchangeToken(String exchangeToken) throws RemoteException;
    FamilyMember getActiveFamilyMember() throws RemoteException;
    String getActiveFamilyMemberID() throws RemoteException;
    FamilyMember getFamilyMember(String uid) throws RemoteException;
    List<String> getFamilyUserIDs() throws RemoteException;
    void sendTrackingRequest(String uid, String phone) throws RemoteException;
    void sendInvite(String userId, String email, String phone) throws RemoteException;
    void logout() throws RemoteException;
    void sendStatus(String status, boolean silent) throws RemoteException;
    int getInstantUpdateFreeLeft() throws RemoteException;
    String getInstantUpdatePrice() throws RemoteException;
    boolean isInstantUpdatePaid() throws RemoteException;
    void instantUpdateUpgrade(String ccName, String cardNum, String expireMonth, String expireYear, String zip) throws RemoteException;
    String sendAddMember(String fullName, String email, String phone) throws RemoteException;
    String[] sendAddMembers(String[] contactIds) throws RemoteException;
    void editFamilyMemberValue(String userId, String key, String value) throws RemoteException;
    void editFamilyMemberValues(String userId, Map values) throws RemoteException;
    void deleteFamilyMember(String userId) throws RemoteException;
    String startLocating(String userId, PendingIntent listener) throws RemoteException;
    void sendGpsCheckout(CheckoutGpsInfo info, String fmId) throws RemoteException;
    void uploadPhoto(String userId, Uri file) throws RemoteException;
    void uploadContactPhoto(String userId, String contactId) throws RemoteException;
    long getLastUpdated() throws RemoteException;
    void updateAddress(String uid) throws RemoteException;
    void inviteMyself(String userId, String email) throws RemoteException;
    void setMemberPassword(String email, String adminPassword, String newPassword) throws RemoteException;
    void changeLoginInfo(String email, String password) throws RemoteException;
    void requestCheckin(String uid) throws RemoteException;
    List<HistoryRecord> getHistory(String userId) throws RemoteException;
}
