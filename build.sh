set -e
I=~/.m2/repository/org/apache/ivy/ivy/2.5.3/ivy-2.5.3.jar
[ -f $I ] || mvn -q dependency:get -Dartifact=org.apache.ivy:ivy:2.5.3
mkdir -p target/x target/r target/s; cd target
java -jar $I -error -ivy ../ivy.xml -retrieve 'lib/[organisation]-[artifact]-[revision].[ext]'
for f in lib/*.aar; do unzip -qo $f -d x/${f#lib/}; done
for j in lib/*.jar x/*/classes.jar; do unzip -qo $j -d classes; for s in $(unzip -Z1 $j 'META-INF/services/?*' 2>/dev/null); do unzip -p $j $s >>s/${s##*/}; done; done
cp s/* classes/META-INF/services
sed -i "s/<id /<item type=\"id\" /;/android:lStar/d" x/*/res/values/*.xml
aapt p -fm --auto-add-overlay -M ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $(printf -- '-S %s ' x/*/res) -A ../src/main/assets -F res.apk -J r --extra-packages $(sed -n 's/.*package="\([^"]*\)".*/\1/p' x/*/AndroidManifest.xml | sort -u | tr '\n' :)
javac -d classes $(find r -name '*.java')
cd .. && mvn test "$@"
