/*
 * Exposes the shared safety-map service, unchanged, under this package's own class name.
 */
package com.belroria.android.f.service;

public class Life360Service extends com.miritec.android.safetymap.service.Life360Service {
}
