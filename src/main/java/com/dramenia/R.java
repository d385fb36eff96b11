package com.dramenia;

public final class R {
    private R() {}
}
