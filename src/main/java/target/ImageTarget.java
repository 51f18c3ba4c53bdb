package target;

import loadtarget.LoadTarget;

public interface ImageTarget extends LoadTarget {
}
