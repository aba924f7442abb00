# Stand-in for the evaluation script that the service runs as `python -u <my.eval-shell> <implementation>`:
# the real one comes with the evaluation task, outside this project. This one only loads the implementation
# (pyfat_implement.py, or a pyfat_implement.*.so extension module) and reports in the line protocol that
# MyService.eval reads: PROGRESS_ while it works, VERIFICATION_SUCCESS1_ once the module is loaded,
# ERROR_ and exit status 1 when it is not.
import importlib.util
import os
import sys


def main(path):
    print("PROGRESS_加载 " + path)
    try:
        spec = importlib.util.spec_from_file_location("pyfat_implement", path)
        if spec is None:
            raise ImportError("不是Python模块: " + path)
        module = importlib.util.module_from_spec(spec)
        spec.loader.exec_module(module)
    except Exception as e:
        print("ERROR_加载 {} 失败: {}: {}".format(os.path.basename(path), type(e).__name__, e))
        return 1
    names = sorted(n for n in vars(module) if not n.startswith("_"))
    print("PROGRESS_已加载，公开成员: " + ", ".join(names))
    print("VERIFICATION_SUCCESS1_{} 加载成功".format(os.path.basename(path)))
    return 0


if __name__ == "__main__":
    if len(sys.argv) != 2:
        print("ERROR_用法: eval.py <pyfat_implement.py 或 pyfat_implement.*.so>")
        sys.exit(2)
    sys.exit(main(sys.argv[1]))
