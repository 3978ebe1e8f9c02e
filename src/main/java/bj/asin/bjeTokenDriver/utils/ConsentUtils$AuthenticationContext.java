package bj.asin.bjeTokenDriver.utils;
