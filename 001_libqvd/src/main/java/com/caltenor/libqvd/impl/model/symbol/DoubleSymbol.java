package com.caltenor.libqvd.impl.model.symbol;

import com.caltenor.libqvd.api.model.AbstractSymbol;
import com.caltenor.libqvd.common.api.model.ConsolidatedType;

import lombok.ToString;

@ToString(callSuper = true)
public class DoubleSymbol extends AbstractSymbol<Double> {
	public DoubleSymbol(Double numeric) {
		super(numeric);
	}

	@Override
	public Type getType() {
		return Type.DOUBLE;
	}

	/**
	 * A double clears the date and integer flags. The text flags are cleared only when no string
	 * part came with the number.
	 */
	@Override
	public ConsolidatedType updateConsolidatedType(final ConsolidatedType type) {
		// A double is never an integer
		type
				.updateNotDate()
				.updateNotInteger()
		;
		// We do not check for numeric existence because a double symbol has always a numeric value.
		if (isStringNull()) type
				.updateNotText()
				.updateNotAscii()
		;
		return type;
	}

}
