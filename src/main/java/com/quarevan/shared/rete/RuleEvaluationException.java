package com.quarevan.shared.rete;

/**
 * Class represents a failure to evaluate a rule.
 */

public class RuleEvaluationException extends Exception {
  	/**
  	 * The message describes the failed rule; no cause is kept.
  	 */
  	public RuleEvaluationException(String arg0) {
		super(arg0);
	}
}
