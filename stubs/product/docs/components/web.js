// Stand-in loader file of the installed "Web Services" component.
