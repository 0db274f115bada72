# The shared part of the stand-ins in stubs/bin, each of which runs it with ". standin.sh": the
# output of a command line is what the user saved for it in the folder $STANDIN_DATA, in the file
# named after the command line, the command's name and its arguments joined by blanks with each
# "/" written as "%" (e.g. "lslpp -Lc", "dump -Hv %usr%bin%ls"). A command line with nothing
# saved fails, with a message on standard error and exit code 1.
name=$(basename "$0")
for arg in "$@"; do name="$name $arg"; done
file="$STANDIN_DATA/$(printf '%s' "$name" | tr / %)"
if [ ! -f "$file" ]; then
  echo "$name: nothing saved as $file" >&2
  exit 1
fi
cat "$file"
