package com.brivetia.singbox.test;

public final class R {
    private R() {
    }
}
