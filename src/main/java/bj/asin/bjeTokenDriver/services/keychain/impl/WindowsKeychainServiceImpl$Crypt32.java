package bj.asin.bjeTokenDriver.services.keychain.impl;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinCrypt;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.W32APIOptions;

// Interface JNA pour Windows Crypt32 API
public interface WindowsKeychainServiceImpl$Crypt32 extends Library {
    // szDataDescr est une chaîne large (LPCWSTR) : les String passent en UTF-16
    WindowsKeychainServiceImpl$Crypt32 crypt32 = Native.load("Crypt32", WindowsKeychainServiceImpl$Crypt32.class, W32APIOptions.UNICODE_OPTIONS);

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
