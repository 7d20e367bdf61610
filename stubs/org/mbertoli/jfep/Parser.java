// Stand-in for JFEP's Parser, which no registry here serves: only the members that GraphSurfaceView
// calls, handing the evaluation on to exp4j.
package org.mbertoli.jfep;

import java.util.HashMap;
import java.util.Map;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;

public class Parser {
	private final String _text;
	private final Map<String, Double> _variables = new HashMap<>();
	private Expression _expression;

	public Parser(String text) {
		this(text, false);
	}

	// the callers don't tell what the flag does, so it is taken and not used; a malformed text
	// never throws here, only from getValue.
	public Parser(String text, boolean flag) {
		_text = text;
	}

	public void setVariable(String name, double value) {
		// a new name needs the expression built again.
		if (_variables.put(name, value) == null)
			_expression = null;
	}

	public double getValue() {
		if (_expression == null)
			_expression = new ExpressionBuilder(_text).variables(_variables.keySet()).build();
		return _expression.setVariables(_variables).evaluate();
	}
}
