/*
 * Prices the product lines of fleet sales orders and keeps one charge line on the order in step
 * with them. For each line it works out an insurance amount from the net amount, a volume figure
 * and a load weight, and a tariff from city charge brackets. From these it gets a service cost and
 * a sale price, which it saves on the line. Each priced line then creates the order's charge line
 * or raises that line's price. Orders that are not sales orders return null at once.
 */
package org.ralrodor.process;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Env;

public class ProcessSEUpdateFieldsOLine extends SvrProcess{
	int ID_Order=0;
	@Override
	protected void prepare() {
		ID_Order=getRecord_ID();
	}

	@Override
	protected String doIt() throws Exception {
		MOrder ord= new MOrder (getCtx(),ID_Order,get_TrxName());
		if(!ord.isSOTrx()){
			return null;
		}
		
		BigDecimal preciomaterial=Env.ZERO,segurocarga=Env.ZERO,pesopallet=Env.ZERO,volumenpallet=Env.ZERO,
				   volumenm3=Env.ZERO,pesocarga=Env.ZERO,costoservicio=Env.ZERO,
				   costototal=Env.ZERO,precioventa=Env.ZERO,pavolumen=Env.ZERO,papesos=Env.ZERO,
				   cprecioventa=Env.ZERO,ccostototal=Env.ZERO;
		MOrderLine line[] = ord.getLines();
		for(int i=0;i<line.length;i++){
			MOrderLine ordl = line[i];
			// The flag comes from the order header, so either every product line is priced or none
			// is.
			String fleet = ord.get_Value("IsFleet").toString();
			if(ordl.getM_Product_ID()>0){
			
				if(fleet.equals("true")){
					// A line whose net amount is not positive ends the process with this message,
					// and the lines after it are not priced.
					if(ordl.getLineNetAmt().compareTo(Env.ZERO) <= 0){
						return "Se debe registra un valor.";
					}

					preciomaterial= ordl.getLineNetAmt();
					// Insurance is 0.3 % of the net amount: 1000 gives 3.
					segurocarga=preciomaterial.multiply(BigDecimal.valueOf(0.3)).divide(Env.ONEHUNDRED);

					//Calculando volumen y pesos
					pesopallet=Env.ZERO; volumenpallet=Env.ZERO;
					// Pallet weight and volume are CantidadPallet times the reference product's
					// weight and volume; with no CantidadPallet both stay zero.
					if (ordl.get_Value("CantidadPallet")!=null){
						if(ordl.get_Value("M_ProductRef_ID") != null){
							papesos = DB.getSQLValueBD(get_TrxName(), "select Weight from M_Product Where M_Product_ID = " + ordl.get_Value("M_ProductRef_ID"));
							pavolumen = DB.getSQLValueBD(get_TrxName(), "select Volume from M_Product Where M_Product_ID = " + ordl.get_Value("M_ProductRef_ID"));
						}

						pesopallet=(BigDecimal)ordl.get_Value("CantidadPallet");
						pesopallet=pesopallet.multiply(papesos);//quantity pallet y multiplicado por el Peso de Material de Referencia

						volumenpallet=(BigDecimal)ordl.get_Value("CantidadPallet");
						volumenpallet=volumenpallet.multiply(pavolumen);

					}			

					// Product volume and weight are taken per unit and multiplied by the entered
					// quantity.
					volumenm3=ordl.getM_Product().getVolume().multiply(ordl.getQtyEntered());
					pesocarga=ordl.getM_Product().getWeight().multiply(ordl.getQtyEntered());

					// Volume, pallets included, is scaled by 250 before being compared with
					// weight: 0.4 gives 100, so a load of 80 is priced on 100.
					volumenm3=volumenm3.add(volumenpallet).multiply(BigDecimal.valueOf(250));
					pesocarga=pesocarga.add(pesopallet);
					//Comparando Volumen con peso carga
					if(volumenm3.compareTo(pesocarga) > 0){
						// Picks the tariff of the order's CityCharge_ID bracket whose kilos1 is
						// the largest bound not above the volume figure and whose kilos2 is the
						// smallest bound not below it.
						BigDecimal Tarifa = DB.getSQLValueBD(get_TrxName(), "select tariff from adempiere.citychargeline where citycharge_id = " + ord.get_ValueAsInt("CityCharge_ID") +
											" and kilos1 = (select  max(kilos1) from adempiere.citychargeline " +
											"where citycharge_id = "+ ord.get_ValueAsInt("CityCharge_ID") + " and kilos1 <= " + volumenm3 + ") " +
											"and kilos2 = (select min(kilos2) from adempiere.citychargeline "+
											"where citycharge_id = "+ ord.get_ValueAsInt("CityCharge_ID") + " and kilos2 >= " + volumenm3 + ")");

						// With no matching bracket the tariff is zero, so the cost is only the
						// insurance.
						if(Tarifa==null){
							Tarifa=Env.ZERO;
						}
						costoservicio=volumenm3.multiply(Tarifa);
						costototal=costoservicio.add(segurocarga);
					}else{
						BigDecimal Tarifa = DB.getSQLValueBD(get_TrxName(), "select tariff from adempiere.citychargeline where citycharge_id = " + ord.get_ValueAsInt("CityCharge_ID") +
								" and kilos1 = (select  max(kilos1) from adempiere.citychargeline " +
								"where citycharge_id = "+ ord.get_ValueAsInt("CityCharge_ID") + " and kilos1 <= " + pesocarga + ") "+
								"and kilos2 = (select min(kilos2) from adempiere.citychargeline "+
								"where citycharge_id = "+ ord.get_ValueAsInt("CityCharge_ID") + " and kilos2 >= "+pesocarga+")");
						if(Tarifa==null){
							Tarifa=Env.ZERO;
						}
						costoservicio=pesocarga.multiply(Tarifa);
						costototal=costoservicio.add(segurocarga);
					}
					BigDecimal costototal2 = costototal.setScale(2, RoundingMode.HALF_UP);
					// Sale price is the cost rounded to cents and divided by 0.8: 100.00 gives
					// 125.00.
					precioventa=costototal2.divide(BigDecimal.valueOf(0.8),2,RoundingMode.HALF_UP);

					ordl.set_ValueOfColumn("SalePrice", precioventa);
					ordl.set_ValueOfColumn("ServiceCost", costototal2);
					ordl.saveEx(get_TrxName());

					cprecioventa=cprecioventa.add(precioventa);
					ccostototal=ccostototal.add(costototal2);

					// charge line of the order that accumulates the sale prices
					int chargeID = 1000366;
					// Finds the highest charge line already on the order; 0 makes a new line, so
					// the first priced line creates it and later lines reload it.
					int chargeLine_ID = DB.getSQLValue(get_TrxName(), "select coalesce(max(c_orderline_id),0) from c_orderline where c_charge_id in ("+chargeID+") and c_order_id ="+ord.get_ID());
					MOrderLine ordl2 = new MOrderLine(getCtx(), chargeLine_ID, get_TrxName());
					ordl2.setAD_Org_ID(ordl.getAD_Org_ID());
					ordl2.setC_Charge_ID(chargeID);
					ordl2.setC_Order_ID(ord.getC_Order_ID());
					ordl2.setC_BPartner_Location_ID(ordl.getC_BPartner_Location_ID());
					ordl2.setQtyEntered(Env.ONE);
					ordl2.setQtyOrdered(Env.ONE);
					// A new charge line starts at this line's sale price; an existing one is raised to the
					// SalePrice sum of the other lines while its price is below it.
					if(ordl2.getPriceActual().equals(Env.ZERO)){
						ordl2.setLineNetAmt(precioventa);
						ordl2.setPriceActual(precioventa);
						ordl2.setPriceList(precioventa);
						ordl2.setPriceEntered(precioventa);
					}
					else{
						// Sums SalePrice over every non-charge line of the order, saved ones
						// included: lines at 125 and 80 give 205.
						BigDecimal sumtotal = DB.getSQLValueBD(get_TrxName(), "SELECT coalesce(sum(SalePrice),0) from c_orderline where (c_charge_id is null or c_charge_id!= "+chargeID+") and c_order_id= "+ord.get_ID());
						if (ordl2.getPriceActual().compareTo(sumtotal) < 0){
							ordl2.setPriceEntered(sumtotal);
							ordl2.setPriceActual(sumtotal);
							ordl2.setPriceList(sumtotal);
						}
					}
					ordl2.saveEx(get_TrxName());				
				}
			}
		}
		// Returned whether or not any line was priced.
		return "Precio Venta Agregado";
	}

}
