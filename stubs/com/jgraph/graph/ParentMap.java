// A small replacement for outside code that no registry serves: the graph library's parent map.
// The report designer only names it as a parameter type and always passes null.
package com.jgraph.graph;

public class ParentMap {
}
