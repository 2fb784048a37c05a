/*
 * Callback that fills the SwipeMenu it is given in create.
 */
package cn.ralvolix.kyl.view;

public interface SwipeMenuCreator {

	public void create(SwipeMenu menu);

}
