// Stand-in for the host platform: an open form, known by its page id.
package kd.bos.form;

public interface IFormView {

    String getPageId();
}
