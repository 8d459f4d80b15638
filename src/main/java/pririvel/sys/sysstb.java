package pririvel.sys;

import java.util.ArrayList;

public class sysstb {

	public class OBVSTB_SVR_INFO {

		public String proc_type_name;
		public int proc_type;
		public int proc_act_mode;
		public int act_high_mark;
		public int act_low_mark;
		public int min_act;
		public int inact_time;
		public int cur_act;
		public int par_sess;
		public String act_line;
	}

	public class OBVSTB_CLI_INFO {

		public int client_inx;
		public int client_prcx;
		public int client_pid;
		public String hst_name;
		public String user_name;
		public String time_conn;
		public String time_recv;
		public String time_send;

	}


/**
 * Fetches aNumRead server process records starting after aLastRead. The reply is read
 * positionally, so field order and widths must match the server layout exactly.
 */
public boolean ORBOPST(Association aCtx, int aLastRead, int aNumRead, ArrayList info)
throws Exception {

	info.clear();
	if (aCtx.setupMethod("ORBOPST")) {
		aCtx.putInteger(aLastRead);
		aCtx.putInteger(aNumRead);
		if (aCtx.invokeMethod(false)) {
			for (int i = 0; i < aNumRead; i++) {
				OBVSTB_SVR_INFO x = new OBVSTB_SVR_INFO();
				// Fixed field widths: 10-byte name, 8 shorts, 120-byte line.
				x.proc_type_name = new String(aCtx.getString(10));
				x.proc_type = aCtx.getShort();
				x.proc_act_mode = aCtx.getShort();
				x.act_high_mark = aCtx.getShort();
				x.act_low_mark = aCtx.getShort();
				x.min_act = aCtx.getShort();
				x.inact_time = aCtx.getShort();
				x.cur_act = aCtx.getShort();
				x.par_sess = aCtx.getShort();
				x.act_line = new String(aCtx.getString(120));
				info.add(x);
			}
			return true;
		}
	}
	return false;
}


public boolean ORBOPSC(Association aCtx, int aLastRead, int aNumRead, ArrayList info)
throws Exception {

	// The list is emptied even if the call fails.
	info.clear();
	if (aCtx.setupMethod("ORBOPSC")) {
		aCtx.putInteger(aLastRead);
		aCtx.putInteger(aNumRead);
		if (aCtx.invokeMethod(false)) {
			for (int i = 0; i < aNumRead; i++) {
				OBVSTB_CLI_INFO x = new OBVSTB_CLI_INFO();
				x.client_inx = aCtx.getShort();
				x.client_prcx = aCtx.getShort();
				x.client_pid = aCtx.getInteger();
				// Fixed field widths: 64-byte host, 16-byte user, then three 8-byte times. The
				// send time comes before the receive time on the wire.
				x.hst_name = new String(aCtx.getString(64));
				x.user_name = new String(aCtx.getString(16));
				x.time_conn = new String(aCtx.getString(8));
				x.time_send = new String(aCtx.getString(8));
				x.time_recv = new String(aCtx.getString(8));
				info.add(x);
			}
			return true;
		}
	}
	return false;
}


public static boolean ORBPOUL(Association aCtx, String aIdiom)
throws Exception {

	if (aCtx.setupMethod("ORBPOUL")) {
		// A longer value is cut so that it fits the 3-byte field with its terminator.
		aCtx.putString(aIdiom,3);
		return aCtx.invokeMethod(false);
	}
	return false;
}


public static boolean ORBPOUI(Association aCtx, String user)
throws Exception {

	if (aCtx.setupMethod("ORBPOUI")) {
		aCtx.putString(user,16);
		return aCtx.invokeMethod(false);
	}
	return false;
}

}
