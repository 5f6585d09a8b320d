/*
 * Stops a sales order from being completed while it still has related C_OrderTracking rows in
 * Drafted (DR) or In Progress (IP) status. initialize stores the client and registers the
 * validator for document events on the order table. At the before-complete timing, docValidate
 * counts the order's tracking rows in those two statuses. When the count is above zero it throws
 * an AdempiereException carrying the translated message OFB_ValidOrderWithTracking. modelChange
 * holds the same check for an after-change event in which DocStatus has moved to CO.
 */
package org.belriro.model;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MClient;
import org.compiere.model.MOrder;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Msg;

public class ModelArtValidWithOrderTracking implements ModelValidator {

    /**
     * Constructor del Validador.
     */
    public ModelArtValidWithOrderTracking() {
        super();
    }

    /** Logger */
    private static CLogger log = CLogger.getCLogger(ModelArtValidWithOrderTracking.class);
    /** Client */
    private int m_AD_Client_ID = -1;

    /** Document Status Constants */
    /** Drafted */
    public static final String DOCSTATUS_Drafted = "DR";
    /** Completed */
    public static final String DOCSTATUS_Completed = "CO";
    /** In Progress */
    public static final String DOCSTATUS_InProgress = "IP";
    /** Voided */
    public static final String DOCSTATUS_Voided = "VO";

    /** Se implementa el metodo initialize. */
    @Override
    public void initialize(ModelValidationEngine engine, MClient client) {
        // With a null client the validator is global, and m_AD_Client_ID keeps -1, which
        // getAD_Client_ID then reports.
        if (client != null) {
            m_AD_Client_ID = client.getAD_Client_ID();
            log.info(client.toString());
        } else {
            log.info("Initializing global validator: " + this.toString());
        }

        /** Tabla Orden */
        engine.addDocValidate(MOrder.Table_Name, this);
    }

    @Override
    public String modelChange(PO po, int type) throws Exception {
        int cant;

        log.info(po.get_TableName() + " Type: " + type);

        /** AFTER CHANGE */
        if (type == TYPE_AFTER_CHANGE) {
            /** ORDER */
            if (po.get_Table_ID() == MOrder.Table_ID && po.is_ValueChanged(MOrder.COLUMNNAME_DocStatus)) {
                MOrder ord;
                ord = (MOrder)po;
                // Only a save that changed DocStatus and left it at CO reaches the query, so a
                // later save of an order already in CO is not checked again.
                if (ord.getDocStatus().equals(DOCSTATUS_Completed)) {
                    // The order id is appended as a plain number and the statuses as quoted
                    // literals. For order 1000123 the query ends with "c_order_id = 1000123 and
                    // (docstatus = 'IP' or docstatus = 'DR')".
                    String sql = "select count(1) from C_OrderTracking where c_order_id = " + (ord.get_ID())
                            + " and (docstatus = '" + DOCSTATUS_InProgress + "' or docstatus = '" + DOCSTATUS_Drafted
                            + "')";
                    // get_TrxName returns null here, so the count runs with no transaction name
                    // rather than the one the order is being saved in.
                    cant = DB.getSQLValue(get_TrxName(), sql);
                    if (cant > 0) {
                        // No se puede completar la orden porque tiene seguimientos en estado Borrador o En Proceso
                        // relacionados.
                        String description = Msg.getMsg(Env.getCtx(), "OFB_ValidOrderWithTracking");
                        // The error is thrown rather than returned as a string, so it leaves
                        // modelChange as an exception.
                        throw new AdempiereException(description);
                    }
                }
            }
        }
        return null;
    }

    /* Transaction name */
    private String get_TrxName() {
        // This always returns null, for both queries in this class; it is unrelated to the
        // transaction of the po being validated.
        return null;
    }

    @Override
    public String docValidate(PO po, int timing) {
        int cant;

        log.info(po.get_TableName() + " Timing: " + timing);
        // Unlike modelChange, this path does not look at the current status. Every order that
        // reaches the before-complete step is counted.
        if (timing == TIMING_BEFORE_COMPLETE) {
            /** ORDER */
            if (po.get_Table_ID() == MOrder.Table_ID) {
                MOrder ord;
                ord = (MOrder)po;

                String sql = "select count(1) from C_OrderTracking where c_order_id = " + (ord.get_ID())
                        + " and (docstatus = '" + DOCSTATUS_InProgress + "' or docstatus = '" + DOCSTATUS_Drafted
                        + "')";
                cant = DB.getSQLValue(get_TrxName(), sql);
                // A count of zero falls through to return null, which the validator contract
                // treats as no error.
                if (cant > 0) {
                    // No se puede completar la orden porque tiene seguimientos en estado Borrador o En Proceso
                    // relacionados.
                    String description = Msg.getMsg(Env.getCtx(), "OFB_ValidOrderWithTracking");
                    throw new AdempiereException(description);
                }

            }
        }
        return null;
    }

    /**
     * Client
     */
    @Override
    public int getAD_Client_ID() {
        return m_AD_Client_ID;
    }

    /**
     * login
     * 
     * @param AD_Org_ID organzation
     * @param AD_Role_ID role
     * @param AD_User_ID user
     * @return error message or null
     */
    @Override
    public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
        log.info("AD_User_ID=" + AD_User_ID);
        return null;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("QSS_Validator");
        return sb.toString();
    }
}
