/**
 * Callback that receives one SceneItem for each visit call.
 */
public interface ComponentVisitor2 {
    void visit(SceneItem comp);
}
