package bj.asin.bjeTokenDriver.services.keychain.impl;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinCrypt;
import com.sun.jna.ptr.PointerByReference;

// Interface JNA pour Windows Crypt32 API
public interface WindowsKeychainServiceImpl$Crypt32 extends Library {
    WindowsKeychainServiceImpl$Crypt32 crypt32 = Native.load("Crypt32", WindowsKeychainServiceImpl$Crypt32.class);

    /**
     * Encrypt data using DPAPI
     */
    boolean CryptProtectData(
            WinCrypt.DATA_BLOB pDataIn,
            String szDataDescr,
            WinCrypt.DATA_BLOB pOptionalEntropy,
            Pointer pvReserved,
            WinCrypt.CRYPTPROTECT_PROMPTSTRUCT pPromptStruct,
            int dwFlags,
            WinCrypt.DATA_BLOB pDataOut
    );

    /**
     * Decrypt data using DPAPI
     */
    boolean CryptUnprotectData(
            WinCrypt.DATA_BLOB pDataIn,
            PointerByReference szDataDescr,
            WinCrypt.DATA_BLOB pOptionalEntropy,
            Pointer pvReserved,
            WinCrypt.CRYPTPROTECT_PROMPTSTRUCT pPromptStruct,
            int dwFlags,
            WinCrypt.DATA_BLOB pDataOut
    );
}
