package com.miritec.android.ui.emergency;

import android.os.RemoteException;

import com.miritec.android.data.family.FamilyMember;

import java.util.ArrayList;

/**
 * Holds channel and data strings in two parallel lists, where index i of each forms one pair, and
 * drops any pair already present.
 */
class EmergencyChannelCollection
{
	public final ArrayList<String> channels = new ArrayList<String>();
	public final ArrayList<String> datas = new ArrayList<String>();

	public void add(String channel, String data)
	{
		// Linear scan, so each add costs time proportional to the number of pairs held.
		for(int i = 0; i < size(); i++)
		{
			if(channel.equals(channels.get(i)) && data.equals(datas.get(i)))
				return;
		}

		channels.add(channel);
		datas.add(data);
	}

	public void add(FamilyMember fm) throws RemoteException
	{
		// Data is read at the channel list's index, so the member's data list must be at least as
		// long.
		int l = fm.getEmergencyContactChannels().size();
		for(int i = 0; i < l; i++)
		{
			add(fm.getEmergencyContactChannels().get(i), fm.getEmergencyContactData().get(i));
 
		}
	}

	public int size()
	{
		return channels.size();
	}	
}
