// Build step for the Android parts that Maven does not know: each AAR's classes.jar is unpacked and put on the
// class paths, its resources are staged for aapt, and aapt makes R (the app's and each library's) and the
// resource package that Robolectric loads (through com/android/tools/test_config.properties).
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile

def target = new File(project.build.directory)
def manifest = new File(project.basedir, "src/main/AndroidManifest.xml")
def frameworkRes = project.properties["framework.res"]
def gen = new File(project.properties["gen.dir"].toString())
def apk = new File(target, "resources.ap_")

def unzip = { File zip, File dir ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            def out = new File(dir, e.name)
            if (e.directory) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            z.getInputStream(e).withCloseable { input -> out.withOutputStream { it << input } }
        }
    }
}

// Copies a res folder, mending what aapt v1 can't read: navigation graphs (staged as xml), forward @id/ refs,
// <id> items and format= on android: attrs in library values.
def stage = { File from, File to ->
    from.eachFileRecurse { f ->
        if (f.directory) return
        def rel = from.toPath().relativize(f.toPath()).toString()
        def folder = rel.split("/")[0]
        if (folder == "navigation") rel = "xml" + rel.substring("navigation".length())
        def out = new File(to, rel)
        out.parentFile.mkdirs()
        if (!f.name.endsWith(".xml")) { out.bytes = f.bytes; return }
        def text = f.getText("UTF-8").replace("@navigation/", "@xml/")
        if (folder.startsWith("values")) {
            text = text.replaceAll(/<id\s+name=/, '<item type="id" name=')
            text = text.replaceAll(/<attr\b[^>]*>/) { String tag ->
                tag.contains('name="android:') ? tag.replaceAll(/\s+format="[^"]*"/, "") : tag
            }
        } else {
            text = text.replace('"@id/', '"@+id/')
        }
        out.setText(text, "UTF-8")
    }
}

def jarHandler = new DefaultArtifactHandler("jar")
jarHandler.addedToClasspath = true
jarHandler.language = "java"

def resDirs = []
def packages = []
project.artifacts.findAll { it.type == "aar" }.each { a ->
    def dir = new File(target, "aars/${a.groupId}-${a.artifactId}-${a.version}")
    if (!dir.exists()) unzip(a.file, new File(dir, "aar"))
    def aar = new File(dir, "aar")
    def classes = new File(aar, "classes.jar")
    if (classes.exists()) {
        a.file = classes
        a.artifactHandler = jarHandler
    }
    def res = new File(aar, "res")
    def rTxt = new File(aar, "R.txt")
    def hasRes = res.exists() && res.listFiles().length > 0
    if (hasRes || (rTxt.exists() && rTxt.length() > 0)) {
        def pkg = (new File(aar, "AndroidManifest.xml").text =~ /package="([^"]+)"/)[0][1]
        packages << pkg
        if (hasRes) {
            def staged = new File(dir, "res")
            if (!staged.exists()) stage(res, staged)
            resDirs << staged
        }
    }
}

def appRes = new File(target, "res-app")
appRes.deleteDir()
stage(new File(project.basedir, "src/main/res"), appRes)
gen.deleteDir()
gen.mkdirs()

def cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", manifest.path, "-I", frameworkRes, "-J", gen.path, "-F", apk.path, "-S", appRes.path]
resDirs.each { cmd += ["-S", it.path] }
if (packages) cmd += ["--extra-packages", packages.unique().join(":")]
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessErrorStream(err)
proc.inputStream.text
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n" + err)
project.addCompileSourceRoot(gen.path)

def config = new File(project.build.testOutputDirectory, "com/android/tools/test_config.properties")
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${manifest.absolutePath}\n" +
        "android_resource_apk=${apk.absolutePath}\n" +
        "android_custom_package=com.brinovio.canblu\n"
