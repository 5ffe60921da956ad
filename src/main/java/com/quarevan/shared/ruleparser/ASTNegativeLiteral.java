/*
 * Literal whose stored text carries a leading minus sign, which setChars adds in front of the
 * parsed characters.
 */
package com.quarevan.shared.ruleparser;

public class ASTNegativeLiteral extends ASTLiteral {

 // Constructors and such follow ....

public ASTNegativeLiteral(int id) {
   super(id);
 }

 public ASTNegativeLiteral(RuleParser p, int id) {
   super(p, id);
 }

 public ASTNegativeLiteral(TableCellParser p, int id) {
   super(p, id);
 }

// Implementations of abstract methods follow ....

public void setChars(final String name) {
  // For example, the text "5" is stored as "-5".
  super.m_chars = new StringBuilder("-").append(name).toString();
}

}
