/*
 * Parse-tree node for an action cell statement built by the table cell parser; apart from its
 * constructors it only adds copying and a fixed description.
 */
package com.quarevan.shared.ruleparser;

public class ASTActionCellStatement extends SimpleNode {

  public ASTActionCellStatement(int id) {
    super(id);
  }

  public ASTActionCellStatement(TableCellParser p, int id) {
    super(p,id);
  }

  public Node deepCopy() {
     // The copy is bound to the same table cell parser and id, and copyMembers then fills in the
     // rest of the base-node state.
     ASTActionCellStatement copyNode = new ASTActionCellStatement(tcParser,id);
     copyMembers(copyNode);
     return copyNode;
   }

  public String toString() {
    return "Action Cell Statement node";
  }

}
