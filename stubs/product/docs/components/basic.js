// Stand-in loader file of the installed "Basic Samples" component.
