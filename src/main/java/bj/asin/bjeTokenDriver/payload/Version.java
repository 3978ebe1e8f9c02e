/*
 * Reports the running build: each new instance reads the version string and code from
 * BjEtokenDriverApplication's static fields.
 */
package bj.asin.bjeTokenDriver.payload;

import bj.asin.bjeTokenDriver.BjEtokenDriverApplication;

import lombok.Data;

/**
 * Version du driver en cours d'exécution.
 */
@Data
public class Version {
    private String version = BjEtokenDriverApplication.appVersion;
    private int versionCode = BjEtokenDriverApplication.versionCode;
}
