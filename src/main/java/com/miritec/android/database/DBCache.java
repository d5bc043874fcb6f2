/*
 * Gives callers one object for cached family members and the signed-in user's data. One DbHelper
 * is created per instance and shared by the family and user adapters, which do the actual reads
 * and writes. close releases that shared helper, so it belongs after the last use of either
 * adapter.
 */
package com.miritec.android.database;

import android.content.Context;

import com.miritec.android.communication.http.requests.OAuth;
import com.miritec.android.data.family.FamilyMember;

import java.util.List;

public class DBCache
{
    private  DbHelper dbHelper = null;
    private FamilyDataAdapter familyAdapter;
    private UserDataAdapter userAdapter;

    public DBCache(Context context)
    {
        // Created before the adapters because both are constructed around this same helper.
        dbHelper = new DbHelper(context);
        familyAdapter = new FamilyDataAdapter(dbHelper);
        userAdapter =  new UserDataAdapter(dbHelper);
    }
    
    public void clearUserCache()
    {    	
        userAdapter.clear();
    }
    
    public void clearFamilyCache()
    {    	
        familyAdapter.clear();
    }
    
    public void saveFamilyMember(FamilyMember mem)
    {
    	familyAdapter.save(mem);
    }
    
    public void deleteFamilyMember(String accountId)
    {
    	familyAdapter.delete(accountId);
    }
    
	public String getActiveUserID() 
	{
    	return userAdapter.getActiveUserID();
	}
	
	public OAuth.OAuthToken getAccessToken(String accountId) 
	{
    	return userAdapter.getAccessToken(accountId);
	}

	public List<FamilyMember> getFamily()
	{
    	return familyAdapter.loadFamily();
	}
	
    /**
     * Closes the helper both adapters share, so it affects family and user calls alike.
     */
    public void close()
    {
        if ( dbHelper != null )
        {
            dbHelper.close();
        }
    }
}
