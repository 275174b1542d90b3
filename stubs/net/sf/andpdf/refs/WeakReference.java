// Stand-in for andpdf's WeakReference (net.sf.andpdf.refs): the plain java.lang.ref.WeakReference.
package net.sf.andpdf.refs;

public class WeakReference<T> extends java.lang.ref.WeakReference<T> {
    public WeakReference(T referent) {
        super(referent);
    }
}
