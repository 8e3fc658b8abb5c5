/*
 * Holds SQL parameter values by 1-based position, each tagged with a type code, for binding to a
 * PreparedStatement or for inlining as literals into SQL text. The set methods write an explicit
 * position and replace whatever is there, while the add methods take the first free position.
 * putToStatement binds each entry with the setter matching its type code, and getSqlWithParams
 * swaps each unquoted "?" for a formatted literal. Entries sit in a HashSet, so iteration is not
 * in position order, and getParams rebuilds an ordered array.
 */
package kd.epm.eb.algo.olap.util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SqlParamSet implements Serializable {

	/**
	 * DecimalFormat is not thread-safe, so each thread gets its own. It keeps up to ten fraction
	 * digits and uses ROOT symbols for a "." separator, so 2.0 prints "2" and 1.0E-5 prints
	 * "0.00001" instead of exponent form.
	 */
	private static final ThreadLocal<DecimalFormat> dfLocal = 
			ThreadLocal.withInitial(()->new DecimalFormat("0.##########", DecimalFormatSymbols.getInstance(Locale.ROOT)));
	
	private static final int TYPE_OBJECT = 0;
	private static final int TYPE_STRING = 1;
	private static final int TYPE_INT = 2;
	private static final int TYPE_BIGDECIMAL = 3;
	private static final int TYPE_DATE = 4;
	private static final int TYPE_TIMESTAMP = 5;
	private static final int TYPE_DATETIME = 6;
	private static final int TYPE_BYTES = 7;
	
	/**
	 * Holds Entity objects, whose equality depends on position alone.
	 */
	private Set params = new HashSet();
	
	private static class Entity implements Serializable{
		int type;
		int position;
		Object value;

		Entity(int position, Object value) {
			this(TYPE_OBJECT, position, value);
		}

		Entity(int type, int position, Object value) {
			this.type = type;
			this.position = position;
			this.value = value;
		}

		@Override
		public boolean equals(Object o) {
			// Only the position counts, so setValue and addValue look up positions themselves
			// before adding an entry.
			return o instanceof Entity && ((Entity) o).position == position;
		}

		@Override
		public int hashCode() {
			return (value == null ? 0 : value.hashCode()) + 37 * position;
		}

		@Override
		public String toString() {
			return position + "=" + value;
		}
	}
	
	public SqlParamSet(){
		
	}
	
	
	
	public SqlParamSet(Object[] params) {
		this.setParams(params);
	}



	public Object[] getParams(){		
		// Positions must run from 1 to size without gaps. After only setObject(3, x), the list has
		// one slot, and set(2, x) throws IndexOutOfBoundsException.
		Entity[] es = new Entity[params.size()];
		params.toArray(es);
				
		List list = new ArrayList(es.length);		
		for (int i = 0,n = es.length; i < n; i++) {			
			list.add(null);
		}
		
		for (int i = 0,n = es.length; i < n; i++) {
			Entity e = es[i];
			list.set(e.position - 1, e.value);
		}		
				
		return list.toArray();
	}
	
	/**
	 * Clearing first restarts positions at 1, so params[i] lands at position i+1.
	 */
	public final SqlParamSet setParams(Object[] params) {
		this.clear();
		for (int i = 0,n = params.length; i < n; i++) {
			this.addObject(params[i]);
		}
		return this;
	}
	
	public void putToStatement(PreparedStatement ps) throws SQLException
	{
		// Set order is arbitrary, which is harmless because each call names its own position.
		for (Iterator iter = params.iterator(); iter.hasNext();)
		{
			Entity e = (Entity) iter.next();
			
			// TYPE_BIGDECIMAL has no case and goes through setObject, as do untyped values. A null
			// untyped value is bound with setNull and Types.NULL.
			switch(e.type){
				case TYPE_STRING:
					ps.setString(e.position, (String)e.value);
					continue;
				case TYPE_INT:
					ps.setInt(e.position, (Integer)e.value);
					continue;
				case TYPE_DATE:
				// Date-time entries are bound with setDate, the same as plain dates.
				case TYPE_DATETIME:
					ps.setDate(e.position, (Date)e.value);
					continue;
				case TYPE_TIMESTAMP:
					ps.setTimestamp(e.position, (Timestamp)e.value);
					continue;
				case TYPE_BYTES:
					ps.setBytes(e.position, (byte[])e.value); 
					continue;					
				default:
					if(e.value == null){
						ps.setNull(e.position, Types.NULL);
					}else
						ps.setObject(e.position,e.value);
					continue;
			}			
		}
	}
	
	public String sql(Object sql) throws SQLException
	{
		// Any object's toString is used as the SQL text, such as a StringBuilder.
		return getSqlWithParams(sql.toString());
	}
	

	public String getSqlWithParams(String sql) throws SQLException
	{
		StringBuilder sb = new StringBuilder();		
		char[] chs = sql.toCharArray();
		
		// Counts single quotes, and a "?" seen after an odd count is inside a literal and is
		// copied as is. An escaped '' adds two, so it keeps the parity. In "a = ? and b = '?'",
		// only the first mark becomes parameter 1.
		int quoteCount = 0;
		int position = 0;
		for(int i=0;i<chs.length;i++)
		{
			char ch = chs[i];
			
			switch (ch)
			{			
			case '?':{
				if (quoteCount % 2 == 0)
				{ 
					position++;
					// Each placeholder scans every entry for its position.
					Iterator iter = params.iterator();
					boolean hasValue = false;
					while (iter.hasNext())
					{
						Entity e = (Entity) iter.next();
						if (e.position == position)
						{
							sb.append(getFormatedValue(e.value));
							hasValue = true;
							break;
						}
					}
					if (!hasValue)
					{
						// A placeholder with no value at its position stops the whole rewrite.
						throw new SQLException("Not set parameter value yet @"
								+ position + " with sql: " + sql);
					}
				} else
				{
					sb.append(ch);
				}
				break;
			}
			case '\'':{
				quoteCount = quoteCount + 1;
				sb.append(ch);					
				break;
			}
			default:
				sb.append(ch);
			}
		}
		// An odd quote count after the full scan means a literal was never closed.
		if (quoteCount % 2 != 0)
		{
			throw new SQLException("Statement not close the quote:" + sql);
		}
		return sb.toString();
	}
	
	/**
	 * Unpadded month, day and hour with 24-hour time, one formatter per thread for the same
	 * thread-safety reason.
	 */
	private static final ThreadLocal<DateFormat> fLocal = ThreadLocal.withInitial(()-> new SimpleDateFormat("yyyy-M-d H:mm:ss"));
	
	private String getFormatedValue(Object obj){
		// A null value becomes the SQL keyword Null.
		if(obj == null)
			return "Null";		
		if(obj instanceof String)
			return "'" + obj.toString().replace("'", "''") + "'" ;
		// java.sql.Date and Timestamp extend java.util.Date, so they are also wrapped in to_date
		// with no format argument.
		if(obj instanceof java.util.Date){
	        StringBuilder sb = new StringBuilder("to_date('");
	        sb.append(fLocal.get().format((java.util.Date)obj));
	        sb.append("')");
	        return sb.toString();			
		}
		if(obj instanceof Double ) {
			return dfLocal.get().format(((Double)obj).doubleValue());
		}
		if(obj instanceof Float ) {
			return dfLocal.get().format(((Float)obj).floatValue());
		}
		// Other types, such as Integer or BigDecimal, use their own toString.
		return obj.toString();
	}
	
	public void clear() {
		this.params.clear();
	}
	
	/**
	 * An existing position has its type and value replaced in place, and otherwise a new entry is
	 * added.
	 */
	private SqlParamSet setValue(int type,int index, Object value){
		for (Iterator iter = this.params.iterator(); iter.hasNext();){
			Entity e = (Entity) iter.next();
			if (e.position == index){
				e.type = type;
				e.value = value;
				return this;
			}
		}
		
		this.params.add(new Entity(type, index, value));
		return this;	
	}
	
	public SqlParamSet setObject(int index, Object value) {
		return setValue(TYPE_OBJECT, index, value);
	}
	
	public SqlParamSet setBytes(int index, byte[] value) {
		return setValue(TYPE_BYTES, index, value);
	}
	
	public SqlParamSet setString(int index, String value) {
		return setValue(TYPE_STRING, index, value);
	}
    
	public SqlParamSet setInt(int index, int value) {
		return setValue(TYPE_INT, index, value);
	}
    
	public SqlParamSet setBigDecimal(int index, BigDecimal value){
		return setValue(TYPE_BIGDECIMAL, index, value);
	}

	public SqlParamSet setDate(int index, Date value){
		return setValue(TYPE_DATE, index, value);
	}
	
	public SqlParamSet setDateTime(int index, Date value){
		return setValue(TYPE_DATETIME, index, value);
	}
	
	public SqlParamSet setTimestamp(int index, Timestamp value){
		return setValue(TYPE_TIMESTAMP, index, value);
	}
	
	public SqlParamSet addParams(SqlParamSet sqlParams){
		// Positions from the other set are shifted by this set's size, so with two entries here,
		// its positions 1 and 2 become 3 and 4. This relies on this set having no gaps.
		int baseIndex = this.size();
		for(Iterator iter = sqlParams.params.iterator();iter.hasNext();){
			Entity e = (Entity)iter.next();
			setValue(e.type, baseIndex+e.position, e.value);
		}
		return this;
	}
	
	private SqlParamSet addValue(int type, Object value){
		// Takes the first position not yet set, so after setObject(3, x) on an empty set, two adds
		// give positions 1 and 2.
		Set taken = new HashSet();
		for (Iterator iter = this.params.iterator(); iter.hasNext();) {
			taken.add(((Entity) iter.next()).position);
		}
		int position = 1;
		while (taken.contains(position)) {
			position++;
		}
		this.params.add(new Entity(type, position, value));
		return this;
	}
	
	public SqlParamSet addObject(Object value) {
		return addValue(TYPE_OBJECT, value);
	}
	
	public SqlParamSet addBytes(byte[] value) {
		return addValue(TYPE_BYTES, value);
	}
	
	public SqlParamSet addString(String value) {
		return addValue(TYPE_STRING, value);
	}
    
	public SqlParamSet addInt(int value) {
		return addValue(TYPE_INT, value);
	}
    
	public SqlParamSet addBigDecimal(BigDecimal value){
		return addValue(TYPE_BIGDECIMAL, value);
	}

	public SqlParamSet addDate(Date value){
		return addValue(TYPE_DATE, value);
	}
	
	public SqlParamSet addDateTime(Date value){
		return addValue(TYPE_DATETIME, value);
	}
	
	public SqlParamSet addTimestamp(Timestamp value){
		return addValue(TYPE_TIMESTAMP, value);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(); 
		for (Iterator iter = this.params.iterator(); iter.hasNext();) {
			sb.append(iter.next()).append("\n");
		}
		return sb.toString();
	}
	
	/**
	 * Counts entries, not the highest position.
	 */
	public int size(){
		return params.size();
	}
}
