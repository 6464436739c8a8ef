// Run by gmavenplus at initialize: brings Capacitor 3.9.0 from npm and compiles its source with the
// project, puts each AAR's classes.jar on the class path in place of the AAR, and has aapt make R
// and the resource APK that Robolectric reads.
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def base = project.basedir
def target = new File(project.build.directory)
def run = { List cmd ->
    def p = new ProcessBuilder(cmd.collect { it.toString() }).directory(base).inheritIO().start()
    if (p.waitFor() != 0) throw new IllegalStateException("failed: ${cmd.join(' ')}")
}

def capacitor = new File(base, 'node_modules/@capacitor/android/capacitor/src/main')
if (!capacitor.isDirectory()) run(['npm', 'ci'])
project.addCompileSourceRoot(new File(capacitor, 'java').path)

new File(target, 'aar').mkdirs()
def resDirs = [new File(capacitor, 'res')]
def packages = ['com.getcapacitor.android']
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aar/${a.groupId}-${a.artifactId}-${a.version}")
    def res = new File(dir, 'res')
    if (!dir.isDirectory()) {
        run(['unzip', '-q', '-o', a.file, '-d', dir])
        // aapt v1 does not know the <id name="..."/> shorthand.
        if (res.isDirectory()) res.eachFileRecurse { f ->
            if (f.name.endsWith('.xml')) f.text = f.text.replaceAll(/<id name=/, '<item type="id" name=')
        }
    }
    a.file = new File(dir, 'classes.jar')
    a.artifactHandler = jarHandler
    if (a.scope != 'test') {
        packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
        if (res.isDirectory()) resDirs << res
    }
}

def gen = new File(target, 'generated-sources/r')
def apk = new File(target, 'resources.ap_')
gen.mkdirs()
run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-J', gen,
     '-M', 'src/main/AndroidManifest.xml', '-I', '/usr/share/android-framework-res/framework-res.apk',
     '-A', new File(capacitor, 'assets'), '-F', apk, '--extra-packages', packages.unique().join(':')]
    + resDirs.collectMany { ['-S', it] })
project.addCompileSourceRoot(gen.path)

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=${new File(base, 'src/main/AndroidManifest.xml')}
android_resource_apk=${apk}
android_custom_package=com.elvovia.sdk
"""
