package com.sunmi.peripheral.printer;

import android.graphics.Bitmap;
import android.os.RemoteException;

/**
 * Stand-in for the AIDL interface of the Sunmi built-in printer service, with the calls the app
 * makes. Nothing implements it here: the service only exists on Sunmi devices.
 */
public interface SunmiPrinterService {

    void printBitmap(Bitmap bitmap, InnerResultCallback callback) throws RemoteException;

    void lineWrap(int lines, InnerResultCallback callback) throws RemoteException;

    void cutPaper(InnerResultCallback callback) throws RemoteException;

    void openDrawer(InnerResultCallback callback) throws RemoteException;

    void labelLocate() throws RemoteException;

    void labelOutput() throws RemoteException;

    int getPrinterMode() throws RemoteException;
}
