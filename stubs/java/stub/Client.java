/*
 * STAND-IN for ADempiere's client windows, which can't run on the stand-in dictionary: boots the
 * real engine (io.github.adempiere:base) on the database that stubs/host.sh set up, and performs
 * one user action, as a window would, printing what came back:
 *   save    <table> <id, 0 for new> [column=value ...]    prints the id, or the save error
 *   doc     <table> <id> <action>                          prints the new status, or the error
 *   process <AD_Process value> <record id> [name=value ...] prints the process's message, or its error
 * Settings: DB_HOST, DB_PORT, DB_NAME, DB_USER, DB_PASSWORD (environment; default localhost:5432,
 * adempiere). The properties file ADempiere rewrites is written under target/, outside git.
 */
package stub;

import java.io.File;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Properties;

import org.compiere.Adempiere;
import org.compiere.model.MColumn;
import org.compiere.model.MPInstance;
import org.compiere.model.MPInstancePara;
import org.compiere.model.MProcess;
import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.process.DocAction;
import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.compiere.util.DisplayType;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.adempiere.util.ProcessUtil;

public class Client {

	/** The customer's client, org, role, user and warehouse of stubs/seed.sql */
	public static final int CLIENT = 1000000, ORG = 1000000, ROLE = 1000000, USER = 1000000, WAREHOUSE = 1000000;

	private static boolean started;

	public static void main(String[] args) {
		java.io.PrintStream out = System.out;
		System.setOut(System.err); // the host's log goes to standard error, the result alone to standard output
		boot();
		String[] rest = java.util.Arrays.copyOfRange(args, Math.min(args.length, 3), args.length);
		String result;
		try {
			if (args[0].equals("save"))
				result = String.valueOf(save(args[1], Integer.parseInt(args[2]), rest));
			else if (args[0].equals("doc"))
				result = doc(args[1], Integer.parseInt(args[2]), args[3]);
			else
				result = process(args[1], Integer.parseInt(args[2]), rest);
		} catch (Exception e) {
			result = "Error: " + e.getMessage();
		}
		out.println(result);
		System.exit(result.startsWith("Error") ? 1 : 0);
	}

	/** Starts the engine once, as the client does at login */
	public static synchronized void boot() {
		if (started)
			return;
		File home = new File("target");
		home.mkdirs();
		String cc = "CConnection[name=local,AppsHost=localhost,AppsPort=0,type=PostgreSQL,DBhost=" + setting("DB_HOST", "localhost")
				+ ",DBport=" + setting("DB_PORT", "5432") + ",DBname=" + setting("DB_NAME", "adempiere") + ",BQ=false,FW=false,FWhost=,FWport=0,UID="
				+ setting("DB_USER", "adempiere") + ",PWD=" + setting("DB_PASSWORD", "adempiere") + "]";
		File props = new File(home, "adempiere.properties");
		try (FileWriter w = new FileWriter(props)) {
			w.write("Connection=" + cc + "\nTraceLevel=SEVERE\nAdempiereSys=N\nLogMigrationScript=N\nCDate=1\n");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		System.setProperty("PropertyFile", props.getAbsolutePath());
		System.setProperty("ADEMPIERE_HOME", home.getAbsolutePath());
		if (!Adempiere.startupEnvironment(false))
			throw new IllegalStateException("ADempiere did not start");
		Properties ctx = Env.getCtx();
		Env.setContext(ctx, "#AD_Client_ID", CLIENT);
		Env.setContext(ctx, "#AD_Org_ID", ORG);
		Env.setContext(ctx, "#AD_Role_ID", ROLE);
		Env.setContext(ctx, "#AD_User_ID", USER);
		Env.setContext(ctx, "#M_Warehouse_ID", WAREHOUSE);
		Env.setContext(ctx, "#AD_Language", "en_US");
		Env.setContext(ctx, "#Date", new Timestamp(System.currentTimeMillis()));
		started = true;
	}

	static String setting(String name, String value) {
		return System.getenv(name) != null ? System.getenv(name) : value;
	}

	/** Saves a record from column=value pairs, as a window's save button; returns its id */
	public static int save(String table, int id, String... pairs) {
		Trx trx = Trx.get(Trx.createTrxName("save"), true);
		try {
			MTable mTable = MTable.get(Env.getCtx(), table);
			PO po = mTable.getPO(id, trx.getTrxName());
			for (String pair : pairs) {
				String column = pair.substring(0, pair.indexOf('='));
				po.set_ValueOfColumn(column, value(mTable.getColumn(column), pair.substring(pair.indexOf('=') + 1)));
			}
			po.saveEx();
			trx.commit(true);
			return po.get_ID();
		} catch (Exception e) {
			trx.rollback();
			throw new IllegalStateException(e.getMessage(), e);
		} finally {
			trx.close();
		}
	}

	static Object value(MColumn column, String text) {
		if (text.isEmpty() || text.equals("null"))
			return null;
		Class<?> type = DisplayType.getClass(column.getAD_Reference_ID(), true);
		if (type == Integer.class)
			return Integer.valueOf(text);
		if (type == BigDecimal.class)
			return new BigDecimal(text);
		if (type == Timestamp.class)
			return Timestamp.valueOf(text.length() == 10 ? text + " 00:00:00" : text);
		if (type == Boolean.class)
			return text.equals("Y") || text.equals("true");
		return text;
	}

	/** Runs a document action, as a document's action button; returns the new status */
	public static String doc(String table, int id, String action) {
		Trx trx = Trx.get(Trx.createTrxName("doc"), true);
		try {
			PO po = MTable.get(Env.getCtx(), table).getPO(id, trx.getTrxName());
			DocAction document = (DocAction) po;
			po.set_ValueOfColumn("DocAction", action);
			if (!document.processIt(action))
				throw new IllegalStateException(document.getProcessMsg());
			po.saveEx();
			trx.commit(true);
			return document.getDocStatus();
		} catch (Exception e) {
			trx.rollback();
			throw new IllegalStateException(e.getMessage(), e);
		} finally {
			trx.close();
		}
	}

	/** Runs a process from its AD_Process row, as its button or menu entry; returns its message */
	public static String process(String value, int recordId, String... pairs) {
		int processId = DB.getSQLValue(null, "SELECT AD_Process_ID FROM AD_Process WHERE Value=?", value);
		MProcess process = MProcess.get(Env.getCtx(), processId);
		MPInstance instance = new MPInstance(Env.getCtx(), processId, recordId);
		instance.saveEx();
		int seq = 10;
		for (String pair : pairs) {
			MPInstancePara para = new MPInstancePara(instance, seq += 10);
			para.setParameter(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
			para.saveEx();
		}
		ProcessInfo pi = new ProcessInfo(process.getName(), processId, 0, recordId);
		pi.setAD_PInstance_ID(instance.getAD_PInstance_ID());
		pi.setClassName(process.getClassname());
		pi.setAD_Client_ID(Env.getAD_Client_ID(Env.getCtx()));
		pi.setAD_User_ID(Env.getAD_User_ID(Env.getCtx()));
		Trx trx = Trx.get(Trx.createTrxName("process"), true);
		ProcessUtil.startJavaProcess(Env.getCtx(), pi, trx, true);
		if (pi.isError())
			throw new IllegalStateException(pi.getSummary());
		return pi.getSummary();
	}
}
