package velvitro.reader.base.view;

/**
 * The base of the Java screens' fragments: the app's screen base (title, toolbar, messages).
 */
public class BaseFragment extends common.BaseFragment {
}
