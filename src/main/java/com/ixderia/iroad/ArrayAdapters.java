/*
 * Holds the connection-type codes, the row records for the dashcam, menu, firmware-update and
 * image lists, and the ArrayAdapters that render the saved-dashcam list.
 * BBListAdapterBehavior.getView reuses or inflates a listview_bb row, shows the item's nickname or
 * name, and records the bound BBListInfo. The delete and modify subclasses read that record right
 * after calling super.getView to wire up a checkbox or a nickname editor. Both edit paths change
 * the list, persist through DataManager.saveInstanceData and call notifyDataSetChanged. A
 * connection type outside the three codes is stored as unknown, both in BBListInfo's constructor
 * and in setConnType.
 */
package com.ixderia.iroad;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.ixderia.iroad.network.Protocol;

import java.io.Serializable;
import java.util.ArrayList;

public interface ArrayAdapters {

	/**
	 * BBListInfo accepts only values from UNKNOWN through WIFIP2P and stores UNKNOWN for anything
	 * else, so these codes have to stay contiguous.
	 */
	public final static int BLACKBOX_CONNECTION_TYPE_UNKNOWN		= 0;
	public final static int BLACKBOX_CONNECTION_TYPE_WIFI			= 1;
	public final static int BLACKBOX_CONNECTION_TYPE_WIFIP2P		= 2;

	final class DeviceListInfo {
		private boolean b_check;
		private String model,
		ssid;

		public DeviceListInfo(final boolean check, final String model, final String ssid) {
			b_check = check;
			this.model = model;
			this.ssid = ssid;
		}

		public void setCheck(final boolean check) { b_check = check; }
		public boolean getCheck() { return b_check; }
		public void setModel(final String model) { this.model = model; }
		public String getModel() { return model; }
		public void setSSID(final String ssid) { this.ssid = ssid; }
		public String getSSID() { return ssid; }
	}

	final class MenuInfo {
		private String menu_title;

		public MenuInfo(String menu) {
			menu_title = menu;
		}

		public String getMenu() { return menu_title; }
		public void setMenu(String menu) { this.menu_title = menu; }
	}

	/**
	 * One firmware-update row that pairs the installed version with the offered one. update is
	 * computed once in the constructor and does not follow later changes to the public oldver or
	 * newver fields.
	 */
	final class FWUpdateListInfo {
		public String model, date, file_path, nickname, ssid;
		public Protocol.VERSION_INFO oldver, newver;
		public boolean update;

		public FWUpdateListInfo(final String model, final Protocol.VERSION_INFO oldver, final Protocol.VERSION_INFO newver, final String date, final String file_path, final String nickname, final String ssid) {
			this.oldver = new Protocol.VERSION_INFO();
			this.newver = new Protocol.VERSION_INFO();

			this.model = model;
			this.oldver = oldver;
			this.newver = newver;
			this.date = date;
			this.file_path = file_path;
			this.nickname = nickname;
			this.update = compVersion(newver, oldver);
			this.ssid = ssid;
		}

		public String toString() {
			return model;
		}

		public String getModel() { return model; }
		public Protocol.VERSION_INFO getOldVersion() { return oldver; }
		public Protocol.VERSION_INFO getNewVersion() { return newver; }
		public String getDate() { return date; }
		public String getFilePath() { return file_path; }
		public String getNickname() { return nickname; }
		public boolean getUpdate() { return update; }
		public String getSSID() { return ssid; }

		public String getListText() {
			return  model + "  "
					+ oldver.getMajor() +"."+oldver.getMinor() +"."+oldver.getPatch() +"."+oldver.getExt()
					+" -> "
					+ newver.getMajor() +"."+newver.getMinor() +"."+newver.getPatch() +"."+newver.getExt()
					+ "  " + nickname;
		}

		public boolean compVersion(Protocol.VERSION_INFO newver, Protocol.VERSION_INFO oldver){
			if(newver.getMajor() > oldver.getMajor() )
				return true;
			else if ((newver.getMajor() == oldver.getMajor()) && newver.getMinor() > oldver.getMinor())
				return true;
			else if ((newver.getMajor() == oldver.getMajor()) && (newver.getMinor() == oldver.getMinor()) && newver.getPatch() > oldver.getPatch())
				return true;
			else
				return false;
		}
	}

	final class SelectImageInfo {
		private Bitmap image;
		private String fileName;

		public SelectImageInfo(final Bitmap image, final String fileName) {
			this.image = image;
			this.fileName = fileName;
		}

		public String toString() {
			return fileName;
		}

		public Bitmap getImage() { return image; }
		public void setImage(final Bitmap image) { this.image = image; }
		public String getFileName() { return fileName; }
		public void setFileName(final String fileName) { this.fileName = fileName; }
	}

	final class SavedImageInfo {
		private Bitmap image;
		private String fileName;
		private String dateName;

		public SavedImageInfo(final Bitmap image, final String fileName) {
			this.image = image;
			this.fileName = fileName;
			// Takes the text after the first comma, splits it on single spaces and joins tokens 2
			// and 3. For example, "a, b c d e" gives " b c d e", then ["", "b", "c", "d", "e"],
			// then "c,d". A name without a comma or with too few tokens throws
			// ArrayIndexOutOfBoundsException.
			String[] tmp = fileName.split(",")[1].split(" ");
			this.dateName = tmp[2] + "," + tmp[3];
		}

		public String toString() {
			return fileName;
		}

		public Bitmap getImage() { return image; }
		public void setImage(final Bitmap image) { this.image = image; }
		public String getFileName() { return fileName; }
		public void setFileName(final String fileName) { this.fileName = fileName; }
		public String getDateName() { return this.dateName; }
		public void setDateName(final String dateName) { this.dateName = dateName; }
	}

	final class SavedImageAdapter extends ArrayAdapter<SavedImageInfo> {
		private final String CLASS_NAME = "SavedImageAdapter.class";

		private Context context;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			return v;
		}

		public SavedImageAdapter(Context context, int textViewResourceId, ArrayList<SavedImageInfo> objects) {
			super(context, textViewResourceId, objects);
			this.context = context;
		}
	}

	/**
	 * Changing serialVersionUID makes instances serialized earlier fail to deserialize.
	 */
	final class BBListInfo implements Serializable{
		private static final long serialVersionUID = 8216940409029367298L;

		/**
		 * bbNickname starts empty, so list rows show bbName. bbLanguage, resolution and both frame
		 * values start at -1, adas_linepos starts at {0, 0} and support_h265 starts false until
		 * their setters change them.
		 */
		public BBListInfo(final String name, final String serial, final String pass, final int oem, final boolean backCam, final String ssid, final int changepwd, final Protocol.VERSION_INFO ver, final String fwprefix, final int connType, final boolean event_service, final int language, final boolean adas_support, final int obd_year, final boolean nightvision) {
			this.bbName = name;
			this.bbSerial = serial;
			this.bbPassword = pass;
			this.bbOem = oem;
			this.backCamera = backCam;
			this.bbSSID = ssid;
			this.changepwd = changepwd;
			this.bbNickname = "";
			this.ver = ver;
			this.fwprefix = fwprefix;
			// For example, connType 5 or -1 is stored as BLACKBOX_CONNECTION_TYPE_UNKNOWN (0).
			if(connType >= BLACKBOX_CONNECTION_TYPE_UNKNOWN && connType <= BLACKBOX_CONNECTION_TYPE_WIFIP2P)
				connection_type = connType;
			else
				connection_type = BLACKBOX_CONNECTION_TYPE_UNKNOWN;
			support_event_service = event_service;
			support_adas = adas_support;
			support_obd = obd_year;
			bbLanguage = -1;
			support_nightvision = nightvision;
			adas_linepos = new int[2];
			adas_linepos[0] = 0;
			adas_linepos[1] = 0;
			resolution = -1;
			front_frame = -1;
			rear_frame = -1;
			support_h265 = false;
		}

		public String bbName;
		public String bbSerial;
		public String bbPassword;
		public String bbSSID;
		public int bbOem;
		public boolean backCamera;		// true : Front + Back, false : Front only
		public int changepwd;
		public String bbNickname;
		public Protocol.VERSION_INFO ver;
		public String fwprefix;
		public int connection_type = BLACKBOX_CONNECTION_TYPE_UNKNOWN;
		public boolean support_adas;
		public int support_obd;
		public boolean support_nightvision;
		/**
		 * toString reads indexes 0 and 1, so any array passed to setAdas_linepos needs at least
		 * two entries.
		 */
		public int[] adas_linepos;
		public int resolution;
		public int front_frame;
		public int rear_frame;
		public boolean support_h265;

		public boolean support_event_service;
		public int bbLanguage;

        public String manual_name;

        public String toString() {
			return "Name : " + bbName + "\n"
					+ "Serial : " + bbSerial + "\n"
					+ "Pass : " + bbPassword + "\n"
					+ "OEM : " + bbOem + "\n"
					+ "BACK CAM : " + backCamera + "\n"
					+ "SSID : " + bbSSID + "\n"
					+ "CHANGE PWD : " + changepwd + "\n"
					+ "NICKNAME : " + bbNickname + "\n"
					+ "VER : " + ver + "\n"
					+ "FWPREFIX : " + fwprefix + "\n"
					+ "ConnType : " + connection_type + "\n"
					+ "support event notify service : " + support_event_service
					+ " Language : " + bbLanguage
					+ " support_adas : " + support_adas + "\n"
					+ "support_obd : " + support_obd + "\n"
					+ "support nightvision : " + support_nightvision + "\n"
					+ "adasLinepos : " + adas_linepos[0] + "," + adas_linepos[1] + " resolution : " + resolution;
		}

        public void setManualName(String name) { manual_name = name; }
        public void cleanManualName() { manual_name = null; }
        public String getManualName() { return manual_name; }
		public String getDvrName() { return this.bbName; }
		public void setBbName(final String name) { this.bbName = name; }
		public String getBbSerial() { return this.bbSerial; }
		public void setBbSerial(final String serial) { this.bbSerial = serial; }
		public String getBbPassword() { return this.bbPassword; }
		public String getBbSSID() { return this.bbSSID; }
		public void setBbPassword(final String password) { this.bbPassword = password; }
		public int getBbOem() { return this.bbOem; }
		public void setBbOem(final int oem) { this.bbOem = oem; }
		public boolean getBackCamera() { return this.backCamera; }
		public void setBackCamera(final boolean backCamera) { this.backCamera = backCamera; }
		public void setSSID(final String SSID) { this.bbSSID = SSID; }
		public void setChangepwd(final int changepwd) { this.changepwd = changepwd; }
		public int getChangepwd() { return changepwd; }
		public void setNickName(final String name) { this.bbNickname = name; }
		public String getNickName() { return bbNickname; }
		public void setVersion(final Protocol.VERSION_INFO version) { ver = version; }
		// parses "major.minor.patch.ext"
		public void setVersion(final String version) {
			// Non-empty input writes into the current ver object in place, so ver must be non-null
			// and every holder of that same object sees the new numbers. Null or empty input
			// instead swaps in a new zeroed object.
			if(version != null && version.length() > 0) {

				int beg = 0,des;
				des = version.indexOf('.',beg);
				ver.setMajor(Integer.parseInt(version.substring(beg,des)));
				beg=++des;
				des = version.indexOf('.',beg);
				ver.setMinor(Integer.parseInt(version.substring(beg,des)));
				beg=++des;
				des = version.indexOf('.',beg);
				ver.setPatch(Integer.parseInt(version.substring(beg,des)));
				beg=++des;
				ver.setExt(Integer.parseInt(version.substring(beg)));
			} else {
				ver = new Protocol.VERSION_INFO();
				ver.setMajor(0);
				ver.setMinor(0);
				ver.setPatch(0);
				ver.setExt(0);
			}
		}

		/**
		 * Replaces ver with a new zeroed object rather than zeroing the current one, so references
		 * taken earlier through getVersion keep their old numbers.
		 */
		public void initVersion() {
			ver = new Protocol.VERSION_INFO();
			ver.setMajor(0);
			ver.setMinor(0);
			ver.setPatch(0);
			ver.setExt(0);
		}

		public Protocol.VERSION_INFO getVersion() { return ver; }
		public String getFWPreFix() { return fwprefix; }
		public void setFWPreFix(final String fw) { fwprefix = fw; }
		public int getConnType() { return connection_type; }
		public void setConnType(final int type) {
			if(type >= BLACKBOX_CONNECTION_TYPE_UNKNOWN && type <= BLACKBOX_CONNECTION_TYPE_WIFIP2P)
				connection_type = type;
			else
				connection_type = BLACKBOX_CONNECTION_TYPE_UNKNOWN;

		}
		public void setSupportNotifyService(boolean on) {
			support_event_service=on;
		}
		public boolean getSupportNotifyService() { return support_event_service; }
		public boolean isSupport_adas() {
			return this.support_adas;
		}

		public void setSupport_adas(boolean value) {
			this.support_adas = value;
		}
		public void setSupport_obd(int value) {
			this.support_obd = value;
		}
		public void setLanguage(int value) { this.bbLanguage = value; }
		public int getLanguage() { return bbLanguage; }
		public boolean isSupport_nightvision() {
			return support_nightvision;
		}

		public void setSupport_nightvision(boolean support_nightvision) {
			this.support_nightvision = support_nightvision;
		}

		/**
		 * Returns the stored array itself, so writes through it change this record directly.
		 */
		public int[] getAdas_linepos() {
			return adas_linepos;
		}

		public void setAdas_linepos(int[] adas_linepos) {
			this.adas_linepos = adas_linepos;
		}

		public int getResolution() {
			return resolution;
		}

		public void setResolution(int value) {
			this.resolution = value;
		}

		public int getFrontFrame() { return front_frame; }
		public void setFrontFrame(int value) { this.front_frame = value; }
		public int getRearFrame() { return rear_frame; }
		public void setRearFrame(int value) { this.rear_frame = value; }
		public boolean isSupport_h265() {
			return this.support_h265;
		}
		public void setSupport_h265(boolean value) {
			this.support_h265 = value;
		}
	}

	class BBListAdapterBehavior extends ArrayAdapter<BBListInfo> {
		private final String CLASS_NAME = "BBListAdapterBehavior.class";

		private Context context;
		private ArrayList<BBListInfo> thisArrayList;
		private BBListInfo thisBBListInfo;

		public BBListAdapterBehavior(Context context, int listId, ArrayList<BBListInfo> objs) {
			super(context, listId, objs);
			thisArrayList = objs;
			this.context = context;
		}

		/**
		 * Reuses the recycled row when the list supplies one and inflates listview_bb only
		 * otherwise, so subclasses must reset every widget state they change.
		 */
		private View getInflaterView(View view) {
			View v = view;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.listview_bb, null);
			}
			return v;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			View v = getInflaterView(view);
			// Overwritten on every call, so getThisBBListInfo returns the item of the most recent
			// bind and subclasses must read it right after super.getView. bbNickname must be
			// non-null; an empty one shows bbName instead.
			thisBBListInfo = this.getItem(pos);
			((TextView) v.findViewById(R.id.bb_name)).setText(thisBBListInfo.bbNickname.length() > 0 ? thisBBListInfo.bbNickname : thisBBListInfo.bbName);
			return v;
		}

		
		protected BBListInfo getThisBBListInfo() {
			return thisBBListInfo;
		}

	}

	/**
	 * Shows a checkbox on each row; checking it deletes that dashcam through
	 * OnDelBBListCheckedChangeListener.
	 */
	final class DeleteBBListAdapter extends BBListAdapterBehavior {
		private final String CLASS_NAME = "DeleteBBListAdapter.class";

		private CheckBox chkBox = null;

		public DeleteBBListAdapter(Context context, int textViewResourceId, ArrayList<BBListInfo> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			View v = super.getView(pos, view, parent);
			chkBox = (CheckBox) v.findViewById(R.id.bb_check);
			// The old listener is detached before setChecked(false). Otherwise, resetting a
			// recycled row that was checked would fire the previous row's listener and delete that
			// entry.
			chkBox.setOnCheckedChangeListener(null);
			chkBox.setChecked(false);
			chkBox.setVisibility(View.VISIBLE);
			// A new listener on each bind ties the box to the item and position that the row shows
			// now.
			chkBox.setOnCheckedChangeListener(new OnDelBBListCheckedChangeListener(this, getThisBBListInfo(), pos));
			return v;
		}
	}

	
	final class ModifyBBListAdapter extends BBListAdapterBehavior {
		private final String CLASS_NAME = "ModifyBBListAdapter.class";

		public ModifyBBListAdapter(Context context, int listId, ArrayList<BBListInfo> objs) {
			super(context, listId, objs);
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			View v = super.getView(pos, view, parent);
			// Captured in a final local because the shared field moves on as other rows are bound,
			// while the listener must keep editing this row's record.
			final BBListInfo info = getThisBBListInfo();
			final EditText edit = (EditText) v.findViewById(R.id.bb_nickname);
			edit.setVisibility(View.VISIBLE);
			edit.setText(info.bbNickname);
			// Replaces any listener left from an earlier bind of this recycled row.
			edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
					// Any editor action saves the typed text as the nickname, persists it and
					// refreshes the rows; an emptied nickname makes the row fall back to bbName.
					// Returning false leaves the action unconsumed, so the default handling still
					// runs.
					info.setNickName(edit.getText().toString());
					DataManager.getInstance().saveInstanceData(getContext());
					notifyDataSetChanged();
					return false;
				}
			});
			return v;
		}
	}
	
	class OnDelBBListCheckedChangeListener implements
	CompoundButton.OnCheckedChangeListener {
		/**
		 * Typed as the base adapter, so the remove and refresh calls work with any of its
		 * subclasses.
		 */
		private BBListAdapterBehavior parent;
		private BBListInfo thisBBListInfo;
		private int position;

		public OnDelBBListCheckedChangeListener(BBListAdapterBehavior parent, BBListInfo info, int pos) {
			this.parent = parent;
			this.thisBBListInfo = info;
			this.position = pos;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// A checked entry is removed from the saved dashcams; any check change refreshes the
			// whole list through the owning adapter.
			if (isChecked) {
				this.parent.remove(thisBBListInfo);
				// Keeps the selected index inside the shrunken list. For example, with three
				// entries and selection 2, removing one leaves a count of 2, and since 2 >= 2 the
				// selection resets to 0.
				if (DataManager.getInstance().getSelectBB() >= this.parent.getCount())
					DataManager.getInstance().setSelectBB(0);
				DataManager.getInstance().saveInstanceData(this.parent.getContext());
			}
			this.parent.notifyDataSetChanged();
		}

	}
}
