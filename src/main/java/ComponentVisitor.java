/**
 * Callback contract: implementers receive each SceneItem passed to visit.
 */
public interface ComponentVisitor {
	void visit(SceneItem sceneItem);
}
