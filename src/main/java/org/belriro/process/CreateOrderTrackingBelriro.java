/*
 * Creates a fresh In Progress follow-up tracking row for open sales orders. doIt selects sales
 * orders that meet three conditions: status not CO, CL or VO; grand total at least
 * OFBForward.TgGranTotalOrder(); created after OFBForward.DateCreateOrderTracking(). For each
 * order it loads an MOrder, calls createTracking, and counts the calls that report success.
 * createTracking skips an order that still has a live tracking row. Otherwise it saves a new row
 * due TgExpirationDays days from now, with contact email and phone, and then deletes the order's
 * older rows. Every read and write uses the process transaction.
 */
package org.belriro.process;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;

import org.compiere.model.MOrder;
import org.compiere.model.X_C_OrderTracking;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.gardabex.model.OFBForward;

public class CreateOrderTrackingBelriro extends SvrProcess {

    @Override
    protected void prepare() {
        // The process accepts no parameters; each one passed is only logged at SEVERE, and the run
        // goes on.
        ProcessInfoParameter[] para = getParameter();
        for (int i = 0; i < para.length; i++) {
            String name = para[i].getParameterName();
            log.log(Level.SEVERE, "Unknown Parameter: " + name);
        }
    }

    @Override
    protected String doIt() throws Exception {
        String sql = "";
        String msg = "";

        // Both thresholds are concatenated into the SQL, and the creation date is compared as a
        // quoted literal.
        sql = "SELECT C_Order_ID from C_Order where docstatus not in('" + MOrder.DOCSTATUS_Completed + "','"
                + MOrder.DOCSTATUS_Closed + "','" + MOrder.DOCSTATUS_Voided + "') and IsSOTrx='Y' and grandtotal >="
                + OFBForward.TgGranTotalOrder() + " and created > '" + OFBForward.DateCreateOrderTracking() + "'";

        log.config("sql validate = " + sql);
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        int cant = 0;
        try {
            pstmt = DB.prepareStatement(sql, get_TrxName());
            rs = pstmt.executeQuery();
            MOrder ord;
            while (rs.next()) {
                ord = new MOrder(getCtx(), rs.getInt("C_Order_ID"), get_TrxName());

                msg = createTracking(ord);
                // A tracking is counted only when createTracking returns exactly its success text,
                // compared ignoring case. Both strings must stay identical.
                if (msg.compareToIgnoreCase("Se generaro  seguimiento") == 0) {
                    cant = cant + 1;
                }
            }
        } finally {
            // The finally block closes the result set and statement even when createTracking or
            // saveEx throws mid-loop.
            DB.close(rs, pstmt);
        }
        // cant holds only the orders whose createTracking result matched the success text, not the
        // number of orders selected.
        msg = "Se generaron un total de " + cant + " Seguiminetos";
        return msg;
    }

    public String createTracking(MOrder ord) {
        Date todayDate = new java.util.Date();
        // The current time is formatted as text so the SQL can compare DueDate against a quoted
        // literal.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

        String fechaActual = sdf.format(todayDate);
        // Se cuentan los sequimientos abiertos con fecha de vencimiento a futuro o con estado de cierre W o L.
        int cant = DB.getSQLValue(get_TrxName(),
                "select count(1) from C_OrderTracking where c_order_id = " + (ord.get_ID())
                        + " and ((docstatus in ('IP','DR') and(DueDate > '" + fechaActual + "') )"
                        + "or (closestatus in ('W','L')) " + ")");
        // Si no hay seguimientos vigentes, se obtienen todos los seguimientos de la orden para eliminarlos.

        String orderTrackingID = "";
        // The ids are gathered only when no live row exists, as a comma-separated list such as
        // "101, 102". If the order has no rows, string_agg yields null.
        if (cant == 0) {
            orderTrackingID = DB.getSQLValueString(get_TrxName(),
                    "select string_agg(cast(C_OrderTracking_ID as varchar), ', ') from C_OrderTracking where c_order_id ="
                            + ord.get_ID());
        }

        X_C_OrderTracking ot;
        String email = "";
        String phone = "";
        String msg = "";
        int count = 0;
        // Dias de vencimiento para el seguimiento en base al tiempo de espira.
        int days = OFBForward.TgExpirationDays();

        if (cant <= 0) {
            ot = new X_C_OrderTracking(getCtx(), 0, get_TrxName());
            ot.setAD_Org_ID(ord.getAD_Org_ID());
            ot.setC_Order_ID(ord.get_ID());
            ot.setC_BPartner_ID(ord.getC_BPartner_ID());

            Calendar c = Calendar.getInstance();
            // The due date is now plus days at the same time of day; with days = 3, Monday 09:00
            // becomes Thursday 09:00.
            c.add(Calendar.DAY_OF_YEAR, days);
            Timestamp date = new Timestamp(c.getTimeInMillis());
            ot.setDueDate(date);
            ot.setContact("");
            // DB.getSQLValueString takes the first matching active user of the partner, or null
            // when there is none; coalesce turns a null email into an empty string.
            email = DB.getSQLValueString(get_TrxName(), "select coalesce(EMail,'') from AD_User where isactive = 'Y' and " + "C_BPartner_ID = " + ord.getC_BPartner_ID());
            if (email != null) {
                ot.setEMail(email);
            }
            // The phone falls back to Phone2, then to an empty string.
            phone = DB.getSQLValueString(get_TrxName(), "select coalesce(Phone,Phone2,'') from AD_User where isactive = 'Y' and " + "C_BPartner_ID = " + ord.getC_BPartner_ID());
            if (phone != null) {
                ot.setPhone(phone);
            }

            ot.setLink_Whats_App("");
            ot.setAnswer("");
            ot.setProbabilityClose("0");
            ot.setDocStatus("IP");

            ot.setText("");
            // The save happens after the id list was read, so the new row is not in that list. A
            // null list concatenates to "in (null)", which deletes nothing. saveEx throws on
            // failure, which ends the whole doIt loop.
            ot.saveEx();
            count++;

            // Removes the older tracking rows gathered above, in the process's transaction.
            DB.executeUpdate("DELETE FROM C_OrderTracking where C_OrderTracking_ID in (" + orderTrackingID + ")",
                    get_TrxName());
        }

        // count is 0 or 1, since one row at most is created per call.
        if (count <= 0) {
            msg = "No se genero seguimiento.";
            log.info("No se genero seguimiento. Orden: " + ord.getDocumentNo());
        } else {
            // This exact text, including the double space, is what doIt compares against.
            msg = "Se generaro  seguimiento";
            log.info("Se genero seguimiento. Orden: " + ord.getDocumentNo());
        }

        return msg;
    }
}
