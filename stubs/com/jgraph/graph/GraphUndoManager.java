// A small replacement for outside code that no registry serves: the graph library's undo manager.
// The report designer records the model's edits in it and discards them after a load.
package com.jgraph.graph;

import javax.swing.undo.UndoManager;

public class GraphUndoManager extends UndoManager {
}
