// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class PropertyChange extends DynamicData {
	protected String name;
	protected PropertyChangeOp op;
	protected Object val;

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public PropertyChangeOp getOp() {
		return op;
	}

	public void setOp(PropertyChangeOp value) {
		this.op = value;
	}

	public Object getVal() {
		return val;
	}

	public void setVal(Object value) {
		this.val = value;
	}
}
