package org.ralrodor.model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Optional;

import org.compiere.model.MClient;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * When a line's IsFleet value changes, this recomputes freight fields for every line of a sales
 * order and then overwrites the order's grand total.
 */
public class ModSEUpdateFieldsOLine implements ModelValidator {
	/**	Logger			*/
	private static CLogger log = CLogger.getCLogger(ModSEUpdateFieldsOLine.class);
	/**	Client			*/
	private int				m_AD_Client_ID = -1;
	/**
	 *	Initialize Validation
	 *	@param engine validation engine
	 *	@param client client
	 */
	public void initialize (ModelValidationEngine engine, MClient client) {
		if (client != null) {
			m_AD_Client_ID = client.getAD_Client_ID();
			log.info(client.toString());
		} else {
			log.info("Initializing Model Price Validator: " + toString());
		}
		
		//Validamos linea al registrar
		engine.addModelChange(MOrderLine.Table_Name, this);

	}

	/**
	 * 	Model Change of a monitored Table. Called after
	 *	@param po persistent object
	 *	@param type TYPE_
	 *	@return null if no 'error'
	 *	@throws Exception if error
	 */

	public String modelChange (PO po, int type) throws Exception {
		log.info(po.get_TableName() +  " Type: "+type);
		// This runs after the line is saved: a new line saved with IsFleet set, or a saved line whose
		// IsFleet changed. The saveEx on each line further down changes only SalePrice and
		// ServiceCost, so those saves do not meet this condition again.
		if (((type == TYPE_AFTER_NEW && po.get_ValueAsBoolean("IsFleet")) || (type == TYPE_AFTER_CHANGE && po.is_ValueChanged("IsFleet"))) && po.get_Table_ID() == MOrderLine.Table_ID) {
			MOrderLine ordl2 = (MOrderLine) po;
			MOrder ord = new MOrder(po.getCtx(), ordl2.getC_Order_ID(), po.get_TrxName());
			
			// Purchase orders return without any change.
			if(!ord.isSOTrx()){
				return null;
			}
			
			BigDecimal preciomaterial   = Env.ZERO;
			BigDecimal segurocarga      = Env.ZERO;
			BigDecimal pesopallet       = Env.ZERO;
			BigDecimal volumenpallet    = Env.ZERO;
			BigDecimal volumenm3        = Env.ZERO;
			BigDecimal pesocarga        = Env.ZERO;
			BigDecimal costototal       = Env.ZERO;
			BigDecimal precioventa      = Env.ZERO;
			BigDecimal pavolumen		= Env.ZERO;
			BigDecimal papesos			= Env.ZERO;
			BigDecimal cprecioventa     = Env.ZERO;
			BigDecimal ccostototal      = Env.ZERO;
			BigDecimal grandtotal       = Env.ZERO;
			
			MOrderLine ordl;

			MOrderLine[] line = ord.getLines();
			//Recorrer linea.
			for(int i = 0; i < line.length; i++){
				ordl = line[i];
				// Every line must have a non-null IsFleet, because toString is called on it
				// directly.
				String fleet = ordl.get_Value("IsFleet").toString();
				if(ordl.getC_Tax_ID() == 1000000){
					grandtotal = Optional.ofNullable(DB.getSQLValueBD(po.get_TrxName(), (new StringBuilder()
							.append("select sum(ordl.linenetamt)*0.19+sum(ordl.linenetamt) from adempiere.c_orderline ordl ")
							.append("join adempiere.c_order ord ")
							.append("on ord.c_order_id = ordl.c_order_id ")
							.append("where ordl.c_tax_id = 1000000 and ordl.m_product_id = ")
							.append(ordl.getM_Product_ID())
							.append(" and ordl.c_orderline_id = ").append(ordl.get_ID())
							).toString())).orElse(Env.ZERO).add(grandtotal);
				}else if(ordl.getC_Tax_ID() == 1000001){
					grandtotal = Optional.ofNullable(DB.getSQLValueBD(po.get_TrxName(), (new StringBuilder()
							.append("select sum(ordl.linenetamt) from adempiere.c_orderline ordl ")
							.append("join adempiere.c_order ord ")
							.append("on ord.c_order_id = ordl.c_order_id ")
							.append("where ordl.c_tax_id = 1000001 and ordl.m_product_id = ")
							.append(ordl.getM_Product_ID())
							.append(" and ordl.c_orderline_id = ").append(ordl.get_ID())
							).toString())).orElse(Env.ZERO).add(grandtotal);
				}
				
				
				if(ordl.getM_Product_ID() > 0 && fleet.equals("true")){
					// If a fleet line has a product but no positive actual price, the whole pass
					// stops here. Lines already processed keep their saved values, and the order
					// total is not updated.
					if(ordl.getPriceActual().compareTo(Env.ZERO) <= 0){
						return "Se debe registra un valor.";
					}
						preciomaterial = ordl.getPriceActual();

						//Calcular Valor seguro de Carga
						segurocarga = preciomaterial.multiply(BigDecimal.valueOf(0.13));

						//Calcular volumem y peso del pallet si tiene.
						pesopallet = Env.ZERO; volumenpallet = Env.ZERO;
						if(ordl.get_Value("CantidadPallet") != null){

							// Without M_ProductRef_ID, papesos and pavolumen keep the values from
							// an earlier line, or zero on the first line.
							if(ordl.get_Value("M_ProductRef_ID") != null){

								papesos = DB.getSQLValueBD(po.get_TrxName(), (new StringBuilder()
										.append("select Weight from M_Product Where M_Product_ID = ").append(ordl.get_Value("M_ProductRef_ID"))
										).toString());

								pavolumen = DB.getSQLValueBD(po.get_TrxName(), (new StringBuilder()
										.append("select Volume from M_Product Where M_Product_ID = ").append(ordl.get_Value("M_ProductRef_ID"))
										).toString());

							}

							// CantidadPallet must hold a BigDecimal, or this cast fails.
							pesopallet = (BigDecimal) ordl.get_Value("CantidadPallet");
							pesopallet = pesopallet.multiply(papesos);
							volumenpallet = (BigDecimal) ordl.get_Value("CantidadPallet");
							volumenpallet = volumenpallet.multiply(pavolumen);
						}
						//Producto 
						volumenm3 = ordl.getM_Product().getVolume();
						pesocarga = ordl.getM_Product().getWeight();
						//Calculo
						volumenm3 = volumenm3.add(volumenpallet).multiply(BigDecimal.valueOf(250));
						pesocarga = pesocarga.add(pesopallet);
						//Calcular costo servicio.
						if(volumenm3.compareTo(pesocarga) > 0){
							
							// The larger of the scaled volume and the weight selects the tariff
							// row and is multiplied by it. The row used is the one of the order's
							// city charge bounded by its largest kilos1 at or below the value and
							// its smallest kilos2 at or above it.
							BigDecimal Tarifa = DB.getSQLValueBD(po.get_TrxName(), (new StringBuilder()
									.append("select tariff from adempiere.citychargeline where citycharge_id = ")
									.append(ord.get_ValueAsInt("CityCharge_ID"))
									.append(" and kilos1 = (select  max(kilos1) from adempiere.citychargeline ")
									.append("where citycharge_id = ").append(ord.get_ValueAsInt("CityCharge_ID"))
									.append(" and kilos1 <= ").append(volumenm3).append(") ")
									.append("and kilos2 = (select min(kilos2) from adempiere.citychargeline ")
									.append("where citycharge_id = ").append(ord.get_ValueAsInt("CityCharge_ID"))
									.append(" and kilos2 >= ").append(volumenm3).append(")")
									).toString());
							// With no matching tariff row, the service cost is zero and the total
							// cost is just the insurance.
							if(Tarifa == null){
								Tarifa = Env.ZERO;
							}
							BigDecimal costoservicio = volumenm3.multiply(Tarifa);
							costototal = costoservicio.add(segurocarga);
							
						}else{
							
							BigDecimal Tarifa = DB.getSQLValueBD(po.get_TrxName(), (new StringBuilder()
									.append("select tariff from adempiere.citychargeline where citycharge_id = ")
									.append(ord.get_ValueAsInt("CityCharge_ID"))
									.append(" and kilos1 = (select  max(kilos1) from adempiere.citychargeline ")
									.append("where citycharge_id = ").append(ord.get_ValueAsInt("CityCharge_ID"))
									.append(" and kilos1 <= ").append(pesocarga).append(") ")
									.append("and kilos2 = (select min(kilos2) from adempiere.citychargeline ")
									.append("where citycharge_id = ").append(ord.get_ValueAsInt("CityCharge_ID"))
									.append(" and kilos2 >= ").append(pesocarga).append(")")
									).toString());
							if(Tarifa == null){
								Tarifa = Env.ZERO;
							}
							BigDecimal costoservicio = pesocarga.multiply(Tarifa);
							costototal = costoservicio.add(segurocarga);

							
							
							
						}
						//Calcular el precio de venta Limpio.
						BigDecimal costototal2 = costototal.setScale(2, RoundingMode.HALF_UP);
						// For example, a cost of 85.00 / 0.85 gives a sale price of 100.00,
						// rounded half up to two decimals.
						precioventa = costototal2.divide(BigDecimal.valueOf(0.85), 2, RoundingMode.HALF_UP);
						//Guardar en los c_orderline precio de venta y costo de servicio.
						ordl.set_ValueOfColumn("SalePrice", precioventa);
						ordl.set_ValueOfColumn("ServiceCost", costototal2);
						ordl.saveEx(po.get_TrxName());
						
						//calcular suma de todas las lineas.
						cprecioventa    = cprecioventa.add(precioventa);
						ccostototal     = ccostototal.add(costototal2);

				}

			}//For de recorrer lineas
			// The new total adds the queried amounts to the summed service costs and sale prices
			// of the fleet lines. It replaces whatever grand total the order had.
			BigDecimal total = grandtotal.add(ccostototal).add(cprecioventa);
			ord.setGrandTotal(total);
			ord.save();
			
		}
		

		return null;
	}
	/**
	 * 	Called if a Document occurs
	 *	@param po persistent object
	 *	@param timing see TIMING_ constants
	 *	@return error message or null
	 */
	public String docValidate (PO po, int timing) {
		log.info(po.get_TableName() + " Timing: "+timing);

		return null;
	}
	/**
	 *	User Login.
	 *	Called when preferences are set
	 *	@param AD_Org_ID org
	 *	@param AD_Role_ID role
	 *	@param AD_User_ID user
	 *	@return error message or null
	 */
	public String login (int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
		log.info("AD_User_ID=" + AD_User_ID);
		return null;
	}	//	login

	/**
	 *	Get Client to be monitored
	 *	@return AD_Client_ID client
	 */
	public int getAD_Client_ID() {
		return m_AD_Client_ID;
	}	//	getAD_Client_ID

	/**
	 * 	String Representation
	 *	@return info
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer ("ModelPrice");
		return sb.toString();
	}	//	toString

}
