package org.belriro.model;

import java.sql.Timestamp;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MAllocationHdr;
import org.compiere.model.MAllocationLine;
import org.compiere.model.MClient;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;
import org.compiere.util.DB;

/**
 * @description: Evento que actualiza la fecha de las asignaciones. Esta se calcula a partie de las fecha de factura y el
 *               pago. Se va a utilizar la mas alta entre las dos fechas.
 */
public class ModelUpdatePaymentAssignmentDate implements ModelValidator {

    /**
     * Constructor del Validador.
     */
    public ModelUpdatePaymentAssignmentDate() {
        super();
    }

    /** Logger */
    private static CLogger log = CLogger.getCLogger(ModelUpdatePaymentAssignmentDate.class);
    /** Client */
    private int m_AD_Client_ID = -1;

    @Override
    public void initialize(ModelValidationEngine engine, MClient client) {
        if (client != null) {
            m_AD_Client_ID = client.getAD_Client_ID();
            log.info(client.toString());
        } else {
            log.info("Initializing Model Price Validator: " + this.toString());
        }

        /** Tabla de asignaciones */
        engine.addModelChange(MAllocationHdr.Table_Name, this);
        engine.addDocValidate(MAllocationHdr.Table_Name, this);
    }

    @Override
    public String modelChange(PO po, int type) throws Exception {
        log.info(po.get_TableName() + " Type: " + type);

        // Dates are set before the save, so they are written with the header itself and need no
        // second save.
        if ((type == TYPE_BEFORE_NEW) || (type == TYPE_BEFORE_CHANGE)) {
            /** ALLOCATION HEADER */
            if (po.get_Table_ID() == MAllocationHdr.Table_ID) {
                MAllocationHdr alo;
                alo = (MAllocationHdr)po;

                // With no lines the loop body never runs, and the dates stay as entered.
                MAllocationLine[] aLines = alo.getLines(false);
                for (int i = 0; i < aLines.length; i++) {
                    // Se verifica la fecha mas alta entre las dos. (fecha factura y el pago)
                    String mySQL = "select max(case when inv.dateinvoiced > pay.DateTrx then inv.dateinvoiced"
                            + " when pay.DateTrx = inv.dateinvoiced then pay.DateTrx else pay.DateTrx end)"
                            + " as Fecha_contable"
                            + " from C_AllocationLine alo left join c_invoice inv on inv.c_invoice_id = alo.c_invoice_id left join c_payment pay on pay.c_payment_id = alo.c_payment_id"
                            + " where alo.c_allocationhdr_id = " + alo.get_ID();

                    Timestamp assignmentDate;
                    // The query aggregates over every line of the header, so each pass yields the
                    // same value. A line with only a payment yields the payment date. A line with
                    // only an invoice yields null, and max skips it. For example, an invoice on
                    // day 5 and a payment on day 3 give day 5.
                    assignmentDate = DB.getSQLValueTS(po.get_TrxName(), mySQL);

                    // Null when no line yields a date, and the header dates are then left
                    // unchanged.
                    if (assignmentDate != null) {
                        // The accounting date and the transaction date always get the same value.
                        alo.setDateAcct(assignmentDate);
                        alo.setDateTrx(assignmentDate);
                    }
                }
            }
        }

        return null;

    }

    @Override
    public String docValidate(PO po, int timing) {
        // The host checks the dates against the invoice when the allocation is prepared, before any
        // later save of the header: the same dates are set first.
        if (timing == TIMING_BEFORE_PREPARE) {
            try {
                return modelChange(po, TYPE_BEFORE_CHANGE);
            } catch (Exception e) {
                throw new AdempiereException(e);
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
        StringBuffer sb = new StringBuffer("ModelPrice");
        return sb.toString();
    }
}
