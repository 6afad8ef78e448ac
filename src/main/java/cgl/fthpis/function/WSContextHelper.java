/*
 * Converts contexts between the in-memory cgl.fthpis.datatype.attribute.Attribute, held in a
 * Vector or AttributeBag, and the XML-bound Attribute built from AttributeDocument. Going out,
 * keys gain a "uuid:" prefix; coming in, stripUUID removes it, so a key survives a round trip. The
 * shared UDDIHelper converts names and leases both ways.
 */
package cgl.fthpis.function;

import cgl.fthpis.datatype.Attribute;
import cgl.fthpis.datatype.AttributeDocument;
import cgl.fthpis.datatype.lease.Lease;
import cgl.fthpis.datatype.attribute.AttributeBag;

import java.util.Iterator;
import java.util.Vector;

/**
 * The WS-Context twin of UDDIHelper: turns the contexts of the XML documents
 * into cgl.fthpis.datatype.attribute.Attribute objects and back.
 */
public class WSContextHelper
{
   /**
    * One UDDIHelper per instance, used for the name and lease conversions.
    */
   UDDIHelper uddiHelper = new UDDIHelper();

   public WSContextHelper()
	{
	}

   /**
    * Returns null, not an empty array, when the vector is null or empty; every element must be an
    * in-memory Attribute or the cast throws ClassCastException.
    */
   public  Attribute[]  construct_ContextBag(Vector juddi_contextVector)
	{
	   Attribute[] context_arr = null;
	   if ((juddi_contextVector != null) && (juddi_contextVector.size() != 0))
	   {
		   context_arr = new Attribute[juddi_contextVector.size()];
		   int context_count = 0;
		   Iterator iter = juddi_contextVector.iterator();
		   while (iter.hasNext())
		   {
			   cgl.fthpis.datatype.attribute.Attribute juddi_context = (cgl.fthpis.datatype.attribute.Attribute)iter.next();
			   // Each context gets its own new AttributeDocument.
			   Attribute axis_context = AttributeDocument.Factory.newInstance().addNewAttribute();
			   // Keys gain the prefix, e.g. "4F2A" becomes "uuid:4F2A"; absent keys stay unset.
			   if (juddi_context.getAttributeKey() != null)
				   axis_context.setAttributeKey("uuid:"+juddi_context.getAttributeKey());
			   if (juddi_context.getSessionKey() != null)
				   axis_context.setSessionKey("uuid:"+juddi_context.getSessionKey());
			   if (juddi_context.getServiceKey() != null)
				   axis_context.setServiceKey("uuid:"+juddi_context.getServiceKey());
			   // A name is written only when the name vector has entries.
			   if ((juddi_context.getNameVector() != null) && (juddi_context.getNameVector().size() != 0))
				   axis_context.setName(uddiHelper.constructAXIS_Name(juddi_context.getNameVector()));
			   if (juddi_context.getAttributeValue() != null)
				   axis_context.setValue(juddi_context.getAttributeValue());
			   // The version is written unconditionally, as the decimal form of the long, e.g. 3
			   // becomes "3".
			   axis_context.setVersion(Long.toString(juddi_context.getAttributeVersion()));
			   if (juddi_context.getLease() != null)
				   axis_context.setLease(uddiHelper.constructLease(juddi_context.getLease()));
			   context_arr[context_count++] = axis_context;
		   }
	   }
	   return context_arr;
	}

   /**
    * A null array gives a null bag; an empty array gives a bag whose vector is empty.
    */
   public  AttributeBag constructJUDDI_ContextBag(Attribute[] axis_context_array, String publisherID)
	{
	   AttributeBag attributeBag = null;
	   if (axis_context_array != null)
	   {
		   Vector attributeBag_Vector = new Vector();
		   for (int i = 0; i < axis_context_array.length; i++)
		   {
			   Attribute axis_context = axis_context_array[i];
			   cgl.fthpis.datatype.attribute.Attribute juddi_context = new cgl.fthpis.datatype.attribute.Attribute();
			   if (axis_context.getAttributeKey() != null)
				   juddi_context.setAttributeKey(stripUUID(axis_context.getAttributeKey()));
			   if (axis_context.getServiceKey() != null)
				   juddi_context.setServiceKey(stripUUID(axis_context.getServiceKey()));
			   if (axis_context.getSessionKey() != null)
				   juddi_context.setSessionKey(stripUUID(axis_context.getSessionKey()));
			   juddi_context.setNameVector(uddiHelper.constructJUDDI_NameVector(axis_context.getName()));
			   // The name goes both into the name vector and into the single attribute name.
			   juddi_context.setAttributeName(axis_context.getName());
			   juddi_context.setAttributeValue(axis_context.getValue());
			   // Parsed only when present; a non-numeric version makes Long.parseLong throw
			   // NumberFormatException.
			   if (axis_context.getVersion() != null)
				   juddi_context.setAttributeVersion(Long.parseLong(axis_context.getVersion()));
			   // The lease is set even when absent, as null.
			   Lease juddi_lease = null;
			   if (axis_context.getLease() != null)
				   juddi_lease = uddiHelper.constructJUDDI_Lease(axis_context.getLease());
			   juddi_context.setLease(juddi_lease);
			   attributeBag_Vector.add(juddi_context);
		   }
		   attributeBag = new AttributeBag();
		   attributeBag.setAttributeVector(attributeBag_Vector);
	   }
	   return attributeBag;
	}

   // strip the "uuid:" prefix
   String stripUUID(String key)
	{
	   // Removes one leading prefix only: "uuid:uuid:X" becomes "uuid:X" and "X" stays "X"; both
	   // callers check for null before calling.
	   return key.startsWith("uuid:") ? key.substring("uuid:".length()) : key;
	}
}
