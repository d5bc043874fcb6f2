package com.miritec.android.safetymapa.database;

import com.miritec.android.provider.BaseApiProvider;

/**
 * It declares no members, so every request is handled as in BaseApiProvider.
 */
public class APIRequestProvider extends BaseApiProvider {
	// Actual implementation is in BaseApiProvider
}
