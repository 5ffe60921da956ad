/*
 * Leaf parse-tree node that holds one name. Equality compares names alone, and deepCopy carries
 * the name over along with the base members.
 */
package com.quarevan.shared.ruleparser;

public class ASTId extends SimpleNode {
    public String name;

    public ASTId(int id) {
        super(id);
    }

    public ASTId(RuleParser p, int id) {
        super(p, id);
    }
    public ASTId(TableCellParser p, int id) {
        super(p, id);
    }

    public ASTId(int id, String name) {
        super(id);
        this.name = name;
    }
  
    public boolean equals(Object obj) {
        if(!(obj instanceof ASTId))
            return false;
        
        ASTId that = (ASTId)obj;
        // Throws NullPointerException when this node's name is null; the other node's name may be
        // null.
        return name.equals(that.name);
    }
    
    
    public Node deepCopy() {
        ASTId copyNode = new ASTId(parser, id);
        copyMembers(copyNode);

        copyNode.name = name;

        return copyNode;
    }
}
