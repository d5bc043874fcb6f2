package com.miritec.android.safetymapa.database;

import com.miritec.android.provider.BaseSettingsProvider;

/**
 * It declares no members, so it behaves exactly as BaseSettingsProvider does.
 */
public class SettingsProvider extends BaseSettingsProvider {

	// Actual implementation is in BaseSettingsProvider
	
}
