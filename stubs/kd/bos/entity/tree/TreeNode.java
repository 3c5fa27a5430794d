// Stand-in of the host platform's tree node, written from this project's calls: a node id of an organization tree.
package kd.bos.entity.tree;

public class TreeNode {

    private final String id;

    public TreeNode(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
