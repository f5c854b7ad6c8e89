/*
 * Stand-in for Google Play services' Api (play-services-base): the token an app adds to a
 * GoogleApiClient. The stand-in client answers every API, so the token only carries its name.
 */
package com.google.android.gms.common.api;

/**
 * Names one Play services API, such as LocationServices.API.
 */
public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
