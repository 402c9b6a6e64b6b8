package velnerel.lib;

/**
 * The container a screen is built on: its children are the screen's panels (plates), painted in
 * the order they were added.
 */
public class CtrlCanvas2GL extends CtrlBase {
}
