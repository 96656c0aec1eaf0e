// Stand-in for the maker's map engine file settings keys (map engine library, not rebuilt).
package mapzone.engine.settings;

public class FilesUtil {

    /** Settings key of the folder photos are taken into. */
    public static final String Path_Takephoto_Dir = "Path_Takephoto_Dir";
}
