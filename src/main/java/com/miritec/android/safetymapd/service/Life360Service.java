/*
 * Empty subclass of the shared safetymap Life360Service, giving this package a class of that name.
 */
package com.miritec.android.safetymapd.service;

public class Life360Service extends com.miritec.android.safetymap.service.Life360Service {

}
