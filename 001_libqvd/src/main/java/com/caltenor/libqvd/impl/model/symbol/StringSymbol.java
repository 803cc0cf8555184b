/*
 * Wraps a text-only symbol with no numeric value; each such symbol rules out date, timestamp,
 * numeric and integer for its column's consolidated type, leaving text possible.
 */
package com.caltenor.libqvd.impl.model.symbol;

import com.caltenor.libqvd.api.model.AbstractSymbol;
import com.caltenor.libqvd.common.api.model.ConsolidatedType;

import lombok.ToString;

@ToString(callSuper = true)
public class StringSymbol extends AbstractSymbol<Number> {
	public StringSymbol(String string) {
		super(null);
		setString(string);
	}

	@Override
	public Type getType() {
		return Type.STRING;
	}

	@Override
	public ConsolidatedType updateConsolidatedType(final ConsolidatedType type) {
		return type
				.updateNotDate()
				.updateNotTimestamp()
				.updateNotNumeric()
				.updateNotInteger()
		;
	}

}
