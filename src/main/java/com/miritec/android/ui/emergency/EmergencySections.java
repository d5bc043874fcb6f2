/*
 * Builds the five emergency-profile sections shown for a family member and the list adapters that
 * render them. A caller picks a section by one of the int constants, then calls createAdapter,
 * which has the section fill two parallel lists of names and detail strings, from the service or
 * the member, and hands them to an adapter subclass. The adapters turn each pair into a row and
 * render both strings as HTML. Contact rows also start a phone call or an email chooser when
 * tapped. Each section is one shared instance held in DATA, created once when the class
 * initializes.
 */
package com.miritec.android.ui.emergency;

import android.content.Intent;
import android.net.Uri;
import android.os.RemoteException;
import android.text.Html;
import android.text.SpannedString;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360ServiceInterface;
import com.miritec.android.ui.BaseActivity;

import java.util.ArrayList;

public final class EmergencySections {

	/**
	 * Indices into DATA; the static block stores each section at its constant, so these values and
	 * the array order must stay in step.
	 */
	public final static int EMERGENCY_CONTACTS = 0;
	public final static int MEDICAL_CONDITIONS = 1;
	public final static int MEDICATIONS = 2;
	public final static int ALLERGIES = 3;
	public final static int DOCTORS_INSTRUCTIONS = 4;

	/**
	 * Row pos shows element pos of two parallel lists, a name and a detail string, so both lists
	 * must have the same length; getCount reads only data_items.
	 */
	private static class DefaultEmergencyListAdapter extends BaseAdapter {
		/**
		 * Filled with the section's singular name, the 1-based position and the row's name, e.g.
		 * "Allergy", 1, "Peanuts" gives "<b>Allergy 1:</b> Peanuts".
		 */
		private static final String item_name_template = "<b>%s %s:</b> %s";
		protected final BaseActivity activity;
		protected final ArrayList<String> data_names, data_items;
		/**
		 * Supplies the singular name used in each row heading.
		 */
		protected final EmergencySection section;

		public DefaultEmergencyListAdapter(BaseActivity activity, ArrayList<String> dataNames, ArrayList<String> dataItems, EmergencySection section) {
			this.activity = activity;
			data_names = dataNames;
			data_items = dataItems;
			this.section = section;
		}

		@Override
		public int getCount() {
			return data_items.size();
		}

		@Override
		public Object getItem(int pos) {
			return data_items.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View v, ViewGroup p) {
			// A new row is inflated on each call. Both texts go through Html.fromHtml, so markup
			// in names or items is rendered rather than shown literally.
			View view = activity.getLayoutInflater().inflate(R.layout.emergency_menu_item, null);
			String name = getDataName(pos);
			((TextView) view.findViewById(R.id.emergency_name)).setText(new SpannedString(Html.fromHtml(name)));
			TextView details = (TextView) view.findViewById(R.id.emergency_data);
			details.setText(new SpannedString(Html.fromHtml(data_items.get(pos))));
			if (removeDetailsPadding()) {
				details.setPadding(0, 0, 0, 0);
			}
			return view;
		}

		/**
		 * Subclasses override this and removeDetailsPadding to change the heading and layout
		 * without rewriting getView.
		 */
		protected String getDataName(int pos) {
			return String.format(item_name_template, section.getNameSingular(), String.valueOf(pos + 1), data_names.get(pos));
		}

		protected boolean removeDetailsPadding() {
			return false;
		}
	}

	/**
	 * Rows whose name is "Voice" or "Email" get a matching icon and, when tapped, dial the number
	 * or open an email chooser; rows with other names show only the text.
	 */
	private static class ContactsListAdapter extends DefaultEmergencyListAdapter {

		public ContactsListAdapter(BaseActivity activity, ArrayList<String> dataNames, ArrayList<String> dataItems, EmergencySection section) {
			super(activity, dataNames, dataItems, section);
		}

		@Override
		public View getView(int pos, View v, ViewGroup p) {
			View view = activity.getLayoutInflater().inflate(R.layout.emergency_contact_item, null);
			if (data_names.get(pos).equals("Email")) {
				((TextView)view.findViewById(R.id.data)).setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.mail_icon), null, null, null);
				view.setTag("Email");
			} else if (data_names.get(pos).equals("Voice")) {
				((TextView)view.findViewById(R.id.data)).setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.phone_icon), null, null, null);
				view.setTag("Voice");
			}
			((TextView)view.findViewById(R.id.data)).setText(new SpannedString(Html.fromHtml(data_items.get(pos))));
			// This tag overwrites the plain string tag set above, and the click listener depends
			// on reading this EmergencyContactTag back.
			view.setTag(new EmergencyContactTag(data_names.get(pos), data_items.get(pos)));
			// The listener reads the tapped view's tag rather than capturing pos, so it always
			// acts on that row's own type and data.
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i;
					String subject = "Emergency message";
					EmergencyContactTag tag = (EmergencyContactTag)v.getTag();
					// Types are compared as exact, case-sensitive text, so any other channel name
					// does nothing on tap.
					if (tag.type.equals("Voice")) {
						i = new Intent();
						i.setAction(Intent.ACTION_CALL);
						// The stored item becomes the number in a tel: URI, and ACTION_CALL places
						// the call directly instead of opening the dialer.
						i.setData(Uri.parse("tel:" + tag.data));
						activity.startActivity(i);
					} else if (tag.type.equals("Email")) {
						i = new Intent(Intent.ACTION_SEND);
						i.putExtra(Intent.EXTRA_EMAIL, new String[]{ tag.data });
						i.putExtra(Intent.EXTRA_TEXT, "");
						try {
							// The subject becomes, e.g., "Emergency message from Ann" when an
							// active member exists, and otherwise stays "Emergency message".
							FamilyMember curMember = activity.getService().getActiveFamilyMember();
							if (curMember != null) {
								subject = String.format("%s from %s", subject, curMember.getFirstName());	
							}
							i.putExtra(Intent.EXTRA_SUBJECT, subject);
							i.setType("text/plain");
							activity.startActivity(Intent.createChooser(i, "Send email with:"));
						} catch (RemoteException e) {
							// If the service call fails, the chooser is never shown and the tap
							// has no visible effect.
							Log.e(LOG_TAG, "Unable to get current family member.");
						}
					}
				}
			});
			return view;
		}

		/**
		 * Pairs the channel name with its value so the click handler can recover both from the
		 * view alone.
		 */
		private class EmergencyContactTag {
			public String type = "";
			public String data = "";

			public EmergencyContactTag(String t, String d) {
				type = t;
				data = d;
			}
		}
	}

	/**
	 * Shows the name as a bold heading with a colon and no numbering, and drops the padding around
	 * the details text.
	 */
	private static class InstructionsListAdapter extends DefaultEmergencyListAdapter {

		public InstructionsListAdapter(BaseActivity activity, ArrayList<String> dataNames, ArrayList<String> dataItems, EmergencySection section) {
			super(activity, dataNames, dataItems, section);
		}

		@Override
		protected String getDataName(int pos) {
			return "<b>" + data_names.get(pos) + ":</b>";
		}

		@Override
		protected boolean removeDetailsPadding() {
			return true;
		}
	}

	/**
	 * Returns the shared instance rather than a new one, so callers get the same object each time;
	 * a type outside 0 to 4 throws ArrayIndexOutOfBoundsException.
	 */
	public static EmergencySection createEmergencySection(int type) {
		return DATA[type];
	}

	/**
	 * Entries come out in constant order, so the label at index i belongs to section i.
	 */
	public static String[] getSectionTexts() {
		String[] res = new String[DATA.length];
		for (int i = 0; i < DATA.length; i++) {
			res[i] = DATA[i].getText();
		}
		return res;
	}

	/**
	 * Each subclass sets the five strings in its constructor and implements fillLists; adapters
	 * are built through createAdapter.
	 */
	public static abstract class EmergencySection {
		protected String nameSingular, namePlural, title, suffix, text;

		/**
		 * Fresh lists are made on every call, so adapters from earlier calls keep their own data.
		 */
		public BaseAdapter createAdapter(BaseActivity activity, FamilyMember fm) {
			ArrayList<String> data_names = new ArrayList<String>();
			ArrayList<String> data_items = new ArrayList<String>();
			fillLists(activity.getService(), fm, data_names, data_items);
			return createAdapterInstance(activity, data_names, data_items);
		}

		protected BaseAdapter createAdapterInstance(BaseActivity activity, ArrayList<String> names, ArrayList<String> items) {
			return new DefaultEmergencyListAdapter(activity, names, items, this);
		}

		/**
		 * Must append to names and items in step, one entry to each per row.
		 */
		protected abstract void fillLists(Life360ServiceInterface lifeService, FamilyMember fm, ArrayList<String> names, ArrayList<String> items);

		public String getTitle() {
			return title;
		}

		public String getNameSingular() {
			return nameSingular;
		}

		public String getNamePlural() {
			return namePlural;
		}

		public String getSuffix() {
			return suffix;
		}

		public String getText() {
			return text;
		}
	}

	private static class ContactsSection extends EmergencySection {
		public ContactsSection() {
			text = "Emergency Contacts";
			title = "Emergency Contact List";
			nameSingular = "Contact";
			namePlural = "Contacts";
			suffix = "ec";
		}

		@Override
		public void fillLists(Life360ServiceInterface lifeService, FamilyMember fm, ArrayList<String> names, ArrayList<String> items) {

            EmergencyChannelCollection ecc = new EmergencyChannelCollection();
            try {
                // Contacts are gathered from every member in the family, each looked up by id
                // through the service.
                for (String userId: lifeService.getFamilyUserIDs()) {
                    ecc.add(lifeService.getFamilyMember(userId));
                }
            } catch (RemoteException e) {
                // A failure partway keeps the members added so far, and whatever the collection
                // holds is still copied below.
                Log.e(LOG_TAG, "Unable to retrieve family members.");
            }
            
            if (ecc.size() > 0) {
				// The channel strings become row names, which ContactsListAdapter matches against
				// "Voice" and "Email".
				names.addAll(ecc.channels);
				items.addAll(ecc.datas);
			}
		}

		@Override
		protected BaseAdapter createAdapterInstance(BaseActivity activity, ArrayList<String> names, ArrayList<String> items) {
			return new ContactsListAdapter(activity, names, items, this);
		}
	}

	private static class ConditionsSection extends EmergencySection {
		public ConditionsSection() {
			text = "Medical Conditions";
			title = "Conditions and Special Needs";
			nameSingular = "Conditions";
			namePlural = "Conditions";
			suffix = "mc";
		}

		@Override
		public void fillLists(Life360ServiceInterface lifeService, FamilyMember fm, ArrayList<String> names, ArrayList<String> items) {
			for (String s : fm.getMedicalConditions()) {
				// Each stored entry must contain " : " so that res has a second element; "A : b"
				// yields name "A" and item "b".
				String[] res = TextUtils.split(s, " : ");
				names.add(res[0]);
				items.add(res[1]);
			}
            
		}
	}

	private static class MedicationsSection extends EmergencySection {
		public MedicationsSection() {
			text = "Medications";
			title = "Medications";
			nameSingular = "Medication";
			namePlural = "Medications";
			suffix = "med";
		}

		@Override
		public void fillLists(Life360ServiceInterface lifeService, FamilyMember fm, ArrayList<String> names, ArrayList<String> items) {
			for (String s : fm.getMedications()) {
				String[] res = TextUtils.split(s, " : ");
				names.add(res[0]);
				items.add(res[1]);
			}
		}
	}

	private static class AllergiesSection extends EmergencySection {
		public AllergiesSection() {
			text = "Allergies";
			title = "Allergies";
			nameSingular = "Allergy";
			namePlural = "Allergies";
			suffix = "allergy";
		}

		@Override
		public void fillLists(Life360ServiceInterface lifeService, FamilyMember fm, ArrayList<String> names, ArrayList<String> items) {
			for (String s : fm.getAllergies()) {
				String[] res = TextUtils.split(s, " : ");
				names.add(res[0]);
				items.add(res[1]);
			}
		}
	}

	private static class InstructionsSection extends EmergencySection {
		public InstructionsSection() {
			text = "Emergency Instructions";
			title = "Emergency Instructions";
			nameSingular = "Instruction";
			namePlural = "Instructions";
			suffix = "instruction";
		}

		@Override
		public void fillLists(Life360ServiceInterface lifeService, FamilyMember fm, ArrayList<String> names, ArrayList<String> items) {
			// At most one row is produced, and an empty instruction string yields an empty list.
			if (fm.getEmergencyInstructions().length() > 0) {
				// The member's first name is built into the heading, which is already bold HTML
				// before the adapter adds its own markup.
				names.add(String.format("<b>If %s needs help, please do the following:</b>", fm.getFirstName()));
				items.add(fm.getEmergencyInstructions());
			}
		}

		@Override
		protected BaseAdapter createAdapterInstance(BaseActivity activity, ArrayList<String> names, ArrayList<String> items) {
			return new InstructionsListAdapter(activity, names, items, this);
		}
	}

	private static final String LOG_TAG = "EmergencySections";
	/**
	 * Holds one shared instance per section, indexed by the constants above.
	 */
	private static final EmergencySection[] DATA = new EmergencySection[5];

	static {
		DATA[EMERGENCY_CONTACTS] = new ContactsSection();
		DATA[MEDICAL_CONDITIONS] = new ConditionsSection();
		DATA[MEDICATIONS] = new MedicationsSection();
		DATA[ALLERGIES] = new AllergiesSection();
		DATA[DOCTORS_INSTRUCTIONS] = new InstructionsSection();
	}
}
