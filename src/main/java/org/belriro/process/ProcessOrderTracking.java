/*
 * Moves a single C_OrderTracking record, given by the process record id, to a new status chosen by
 * the Action parameter. Only a record in IP with Action CO is completed; every other combination
 * is set to DR. When a record is completed and has no close status, a new IP follow-up row is
 * created for the same order. When the close status is L, the order is voided and saved as VO.
 */
package org.belriro.process;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.logging.Level;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MOrder;
import org.compiere.model.X_C_OrderTracking;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.gardabex.model.OFBForward;

public class ProcessOrderTracking extends SvrProcess {

    private int p_OrderTracking_ID = 0;
    /**
     * The default PR is not CO, so a run without an Action parameter always sets the record to DR.
     */
    private String p_Action = "PR";

    @Override
    protected void prepare() {
        ProcessInfoParameter[] para = getParameter();
        for (int i = 0; i < para.length; i++) {
            String name = para[i].getParameterName();
            if (name.equals("Action"))
                p_Action = para[i].getParameterAsString();
            else
                log.log(Level.SEVERE, "Unknown Parameter: " + name);
        }
        // getRecord_ID gives the record the process was started on; without one it is 0 and doIt
        // changes nothing.
        p_OrderTracking_ID = getRecord_ID();
    }

    @Override
    protected String doIt() throws Exception {

        if (p_OrderTracking_ID > 0) {

            X_C_OrderTracking ot = new X_C_OrderTracking(getCtx(), p_OrderTracking_ID, get_TrxName());
            String newAction = "DR";

            log.config("paction " + p_Action);

            // compareTo equal to 0 means exact, case-sensitive equality of the two strings.
            if (ot.getDocStatus().compareTo("IP") == 0 && (p_Action.compareTo("CO") == 0)) {
                newAction = "CO";
            }

            // Any other case, such as a DR record with Action CO, writes DR, so the record is
            // reset rather than left as it was.
            if (newAction.compareTo("CO") != 0) {
                ot.setDocStatus(newAction);
                ot.save();
            } else {
                ot.setDocStatus("CO");
                ot.setProcessed(true);
                ot.save();

                // Dias de vencimiento para el seguimiento en base al tiempo de espira.
                int days = OFBForward.TgExpirationDays();

                // A null close status schedules the next follow-up, and L voids the order. Any
                // other value, such as W, ends after completion with nothing further.
                String clStatus = ot.getCloseStatus();
                String email = "";
                String phone = "";

                if (clStatus == null) {
                    MOrder order = new MOrder(getCtx(), ot.getC_Order_ID(), get_TrxName());

                    X_C_OrderTracking ot2 = new X_C_OrderTracking(getCtx(), 0, get_TrxName());
                    ot2.setAD_Org_ID(order.getAD_Org_ID());
                    ot2.setC_Order_ID(order.get_ID());
                    ot2.setC_BPartner_ID(order.getC_BPartner_ID());

                    Calendar c = Calendar.getInstance();

                    // Si es viernes
                    if (c.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
                        c.add(Calendar.DAY_OF_YEAR, days + 2);
                    } else {
                        c.setTimeInMillis(ot.getDueDate().getTime());
                        c.add(Calendar.DAY_OF_YEAR, days);
                    }

                    Timestamp date = new Timestamp(c.getTimeInMillis());
                    ot2.setDueDate(date);
                    ot2.setContact("");
                    // An empty string is stored when the active user has no email; null, with no
                    // active user, leaves the field unset.
                    email = DB.getSQLValueString(get_TrxName(), "select coalesce(EMail,'') from AD_User where isactive = 'Y' and " + "C_BPartner_ID = " + order.getC_BPartner_ID());
                    if (email != null) {
                        ot2.setEMail(email);
                    }
                    phone = DB.getSQLValueString(get_TrxName(), "select coalesce(Phone,Phone2,'') from AD_User where isactive = 'Y' and " + "C_BPartner_ID = " + order.getC_BPartner_ID());
                    if (phone != null) {
                        ot2.setPhone(phone);
                    }

                    ot2.setLink_Whats_App("");
                    ot2.setAnswer("");
                    ot2.setProbabilityClose("0");

                    ot2.setDocStatus("IP");

                    ot2.setText("");
                    ot2.save();
                } else if (clStatus.equals("L")) // Si se Pierde se anula la orden.
                {
                    MOrder order = new MOrder(getCtx(), ot.getC_Order_ID(), get_TrxName());

                    // A false result from voidIt aborts the process with the order's own message
                    // before its status is touched.
                    if (!order.voidIt())
                        throw new AdempiereException(order.getProcessMsg());

                    // The status is set to VO explicitly before saveEx writes the order.
                    order.setDocStatus(MOrder.DOCSTATUS_Voided);
                    order.saveEx();
                }

            }

        }

        // The same text is returned on every path, including when no record was given.
        return "Procesado";
    }

}
