/*
 * Client stubs for named server operations. Each stub starts a request on the Association with its
 * operation name, appends its arguments and invokes it, waiting for the reply. ORBOPST and ORBOPSC
 * then read aNumRead fixed-layout records into the caller's list, which they clear first, so a
 * failed call leaves it empty. ORBPOUL and ORBPOUI only send one string and return the invoke
 * result.
 */
package pririvel.sys;

import java.util.ArrayList;

public class sysstb {

	/**
	 * These are inner classes, so creating one needs an enclosing sysstb, which the instance
	 * methods ORBOPST and ORBOPSC provide.
	 */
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


public boolean ORBOPST(Association aCtx, int aLastRead, int aNumRead, ArrayList info)
throws Exception {

	info.clear();
	if (aCtx.setupMethod("ORBOPST")) {
		aCtx.putInteger(aLastRead);
		aCtx.putInteger(aNumRead);
		if (aCtx.invokeMethod(false)) {
			// Reads exactly aNumRead records: a 10-byte name, eight shorts and a 120-byte line, in
			// that order.
			for (int i = 0; i < aNumRead; i++) {
				OBVSTB_SVR_INFO lInfo = new OBVSTB_SVR_INFO();
				lInfo.proc_type_name = aCtx.getString(10);
				lInfo.proc_type = aCtx.getShort();
				lInfo.proc_act_mode = aCtx.getShort();
				lInfo.act_high_mark = aCtx.getShort();
				lInfo.act_low_mark = aCtx.getShort();
				lInfo.min_act = aCtx.getShort();
				lInfo.inact_time = aCtx.getShort();
				lInfo.cur_act = aCtx.getShort();
				lInfo.par_sess = aCtx.getShort();
				lInfo.act_line = aCtx.getString(120);
				info.add(lInfo);
			}
			return true;
		}
	}
	return false;
}


public boolean ORBOPSC(Association aCtx, int aLastRead, int aNumRead, ArrayList info)
throws Exception {

	info.clear();
	if (aCtx.setupMethod("ORBOPSC")) {
		aCtx.putInteger(aLastRead);
		aCtx.putInteger(aNumRead);
		if (aCtx.invokeMethod(false)) {
			for (int i = 0; i < aNumRead; i++) {
				OBVSTB_CLI_INFO lInfo = new OBVSTB_CLI_INFO();
				lInfo.client_inx = aCtx.getShort();
				lInfo.client_prcx = aCtx.getShort();
				lInfo.client_pid = aCtx.getInteger();
				lInfo.hst_name = aCtx.getString(64);
				lInfo.user_name = aCtx.getString(16);
				lInfo.time_conn = aCtx.getString(8);
				// time_send is filled before time_recv, and this read order fixes the expected
				// layout.
				lInfo.time_send = aCtx.getString(8);
				lInfo.time_recv = aCtx.getString(8);
				info.add(lInfo);
			}
			return true;
		}
	}
	return false;
}


public static boolean ORBPOUL(Association aCtx, String aIdiom)
throws Exception {

	if (aCtx.setupMethod("ORBPOUL")) {
		// aIdiom is sent in a fixed 3-byte field.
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
