// Stand-in for the host platform: an open form; the operations run here have none.
package kd.bos.form;

public interface IFormView {

    String getPageId();
}
